/*
 * Draws the popup as a full-screen view that Controller adds as its own window. Attaching builds
 * the content: a tinted background with the inflated layout on top, the enter animations, and the
 * registration of a lifecycle observer and a back callback. remove plays the exit animations when
 * they are set and then calls dismiss, which takes the window away and unregisters both hooks. A
 * destroy event calls dismiss directly.
 */
package com.garmenex.popuplayout

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PopupView(context: Context, private val builder: Builder) : FrameLayout(context) {

    /**
     * A fraction taken from the colour's alpha byte, so 0xb2 gives 178 / 255, about 0.70. It is
     * the end of the enter fade and the start of the exit fade.
     */
    private val backgroundAlpha = ColorUtil.getAlpha(builder.backgroundColor)

    private val onBackPressCallback by lazy {
        // The callback is created enabled, so it takes back presses even when isBackCancellable is
        // false. In that case back does nothing until the popup is dismissed.
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (builder.isBackCancellable)
                    this@PopupView.remove()
            }
        }
    }
    /**
     * When the fragment, or the activity of a popup built without one, is destroyed, the window is
     * removed directly, without the exit animation.
     */
    private val lifecycleObserver by lazy { LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) dismiss() } }

    private val backgroundView by lazy {
        // The alpha is stripped from the colour and put on the view, so the fade drives the view
        // alpha alone and the colour's own alpha doesn't multiply it again.
        FrameLayout(context).apply {
            setBackgroundColor(ColorUtil.getColorWithoutAlpha(builder.backgroundColor))
            alpha = backgroundAlpha
        }
    }
    private var contentView: View? = null

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // setWillNotDraw(false) lets this FrameLayout's onDraw run.
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addPopupView()

        val enterAnimation = builder.enterAnimation
        if (enterAnimation != null) {
            contentView?.startAnimation(enterAnimation)
            // The background fades from 0 to backgroundAlpha over the same duration as the
            // content's enter animation.
            startAlphaAnimation(enterAnimation.duration, 0f, backgroundAlpha)
        }
        initEvent()
    }

    private fun startAlphaAnimation(duration: Long, start: Float, end: Float) {
        val animator = ValueAnimator.ofFloat(start, end)
        animator.setDuration(duration)
        animator.addUpdateListener { backgroundView.alpha = it.animatedValue as Float }
        animator.start()
    }

    private fun initEvent() {
        (builder.fragment ?: builder.activity)?.lifecycle?.addObserver(lifecycleObserver)
        builder.activity?.onBackPressedDispatcher?.addCallback(onBackPressCallback)
    }

    private fun addPopupView() {
        val layoutRes = builder.layoutRes
        if (layoutRes != null) {
            addView(backgroundView,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))
            contentView = LayoutInflater.from(context)
                    .inflate(layoutRes, this, false)
            addView(contentView,
                    RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))
            // Taps that reach the content root itself cancel the popup when isEverywhereCancelable
            // is set.
            contentView?.setOnClickListener {
                if (builder.isEverywhereCancelable)
                    remove()
            }
            // Direct children swallow clicks so they don't dismiss the popup
            val contentView = contentView
            if (contentView is ViewGroup) {
                for (i in 0 until contentView.childCount) {
                    contentView.getChildAt(i)
                            .setOnClickListener { }
                }
            }
        }
    }

    fun remove() {
        val exitAnimation = builder.exitAnimation
        if (exitAnimation == null) {
            backgroundView.alpha = 0f
            dismiss()
            return
        }
        // Setting the listener replaces any earlier one on the builder's Animation, so only this
        // view's dismiss runs when the animation ends.
        exitAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        contentView?.startAnimation(exitAnimation)
        startAlphaAnimation(exitAnimation.duration, backgroundAlpha, 0f)
    }

    private fun dismiss() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.removeView(this)
        (builder.fragment ?: builder.activity)?.lifecycle?.removeObserver(lifecycleObserver)
        onBackPressCallback.remove()
    }
}
