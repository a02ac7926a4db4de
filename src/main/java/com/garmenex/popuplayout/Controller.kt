package com.garmenex.popuplayout

import android.content.Context
import android.graphics.PixelFormat
import android.view.WindowManager

class Controller(private val builder: Builder) {

    private var popupView: PopupView? = null

    fun show() {
        // Calling show again while this controller's popup is still attached does nothing, so
        // windows don't stack.
        if (popupView?.isAttachedToWindow == true) {
            return
        }
        val activity = builder.activity
        if (activity != null) {
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val popupWindowParams = WindowManager.LayoutParams().apply {
                // A panel window on the activity's decor token. It is not focusable and lets
                // outside touches through, and it covers the whole activity window.
                token = activity.window.decorView.windowToken
                type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                format = PixelFormat.RGBA_8888
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
            val popupView = PopupView(activity, builder)
            wm.addView(popupView, popupWindowParams)
            this.popupView = popupView

            // View.post queues until the view is attached, so the callback runs after
            // onAttachedToWindow has inflated the layout.
            popupView.post { builder.onLayoutInflatedCallback?.invoke(popupView, this) }
        }
    }

    /**
     * Goes through remove() so the exit animation plays. The reference is cleared at once, so show
     * can build a new view while the old one animates out. Before its first attach, the view removes
     * itself once attach has set it up; one that back, a tap or its owner's destroy has removed
     * already is never attached again, so nothing more runs.
     */
    fun dismiss() {
        popupView?.let {
            if (it.isAttachedToWindow) it.remove() else it.post { it.remove() }
            popupView = null
        }
    }
}
