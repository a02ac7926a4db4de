/*
 * Collects the settings for one popup through chainable setters, each returning the same builder,
 * and passes itself to Controller, which reads the fields when it shows the popup. Every property
 * setter is private, so the public setters are the only writers. build returns a Controller that
 * is not yet shown, while show also calls its show at once. Every call to either makes a new
 * Controller over this same builder.
 */
package com.garmenex.popuplayout

import android.content.res.Resources
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.activity.ComponentActivity
import androidx.annotation.AnimRes
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

class Builder {
    var activity: ComponentActivity?
    var fragment: Fragment? = null

    constructor(activity: ComponentActivity?) {
        this.activity = activity
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached to an
     * activity, so this constructor must run after attachment. The fragment is kept as well, so
     * its lifecycle, not the activity's, decides when the popup is torn down.
     */
    constructor(fragment: Fragment?) : this(fragment?.requireActivity()) {
        this.fragment = fragment
    }

    var layoutRes: Int? = null
        private set

    var isEverywhereCancelable = true
        private set

    var isBackCancellable = true
        private set

    var onLayoutInflatedCallback: ((View, Controller) -> Unit)? = null
        private set

    /**
     * The default is translucent black: PopupView splits it into the colour and an alpha of 0xb2 /
     * 255, about 0.7.
     */
    var backgroundColor = 0xb2000000.toInt()
        private set

    var enterAnimation: Animation? = null
        private set

    var exitAnimation: Animation? = null
        private set

    fun setLayoutRes(@LayoutRes layoutId: Int): Builder {
        layoutRes = layoutId
        return this
    }

    fun setEverywhereCancelable(cancelable: Boolean): Builder {
        isEverywhereCancelable = cancelable
        return this
    }

    fun setBackCancelable(cancelable: Boolean): Builder {
        isBackCancellable = cancelable
        return this
    }

    fun setBackgroundColor(@ColorInt backgroundColor: Int): Builder {
        this.backgroundColor = backgroundColor
        return this
    }

    fun setBackgroundColor(color: String): Builder {
        this.backgroundColor = ColorUtil.parseColor(color)
        return this
    }

    fun setEnterAnimation(enterAnimation: Animation?): Builder {
        this.enterAnimation = enterAnimation
        return this
    }

    fun setExitAnimation(exitAnimation: Animation?): Builder {
        this.exitAnimation = exitAnimation
        return this
    }

    fun setEnterAnimation(@AnimRes enterAnimRes: Int): Builder {
        // The animation is loaded through the activity's resources. An id that doesn't resolve
        // leaves no enter animation instead of throwing.
        enterAnimation = try {
            AnimationUtils.loadAnimation(activity, enterAnimRes)
        } catch (e: Resources.NotFoundException) {
            null
        }
        return this
    }

    fun setExitAnimation(@AnimRes exitAnimRes: Int): Builder {
        exitAnimation = try {
            AnimationUtils.loadAnimation(activity, exitAnimRes)
        } catch (e: Resources.NotFoundException) {
            null
        }
        return this
    }

    fun setOnLayoutInflatedCallback(callback: (View, Controller) -> Unit): Builder {
        this.onLayoutInflatedCallback = callback
        return this
    }

    fun build(): Controller {
        return Controller(this)
    }

    fun show(): Controller {
        val controller = Controller(this)
        controller.show()
        return controller
    }
}
