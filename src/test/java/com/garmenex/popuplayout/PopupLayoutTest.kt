package com.garmenex.popuplayout

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The jobs of ../shared/JOBS.md, through the library as a caller app uses it. */
@RunWith(RobolectricTestRunner::class)
class PopupLayoutTest {
    private val activity = newActivity()

    private fun newActivity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun popups(on: FragmentActivity = activity): List<PopupView> =
        Shadow.extract<ShadowWindowManagerImpl>(on.windowManager).views.filterIsInstance<PopupView>()

    @Test
    fun showOpensScrimThenLayoutOverActivityAndCallsBackOnce() {
        val calls = mutableListOf<Pair<View, Controller>>()
        val controller = Builder(activity).setLayoutRes(R.layout.popup)
            .setOnLayoutInflatedCallback { view, controller -> calls += view to controller }
            .show()
        idle()

        val popup = popups().single()
        assertTrue(popup.isAttachedToWindow)
        val params = popup.layoutParams as WindowManager.LayoutParams
        assertEquals(activity.window.decorView.windowToken, params.token)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height)
        assertEquals(2, popup.childCount)
        assertTrue(popup.getChildAt(0).background is ColorDrawable)
        assertEquals(R.id.popup_root, popup.getChildAt(1).id)
        assertEquals(listOf<Pair<View, Controller>>(popup to controller), calls)
    }

    @Test
    fun backRemovesPopupWhenBackCancelableThenGoesToActivity() {
        Builder(activity).setLayoutRes(R.layout.popup).show()
        idle()
        activity.onBackPressed()
        idle()
        assertTrue(popups().isEmpty())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = newActivity()
        Builder(other).setLayoutRes(R.layout.popup).setBackCancelable(false).show()
        idle()
        other.onBackPressed()
        idle()
        assertEquals(1, popups(other).size)
        assertFalse(other.isFinishing)
    }
}
