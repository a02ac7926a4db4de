/*
 * These are Robolectric tests that drive Builder and Controller the way a calling app would, then
 * inspect the windows the activity's window manager holds. Each test shows popups on a
 * FragmentActivity and runs the main looper with idle or idleFor. It then reads the PopupView
 * windows through ShadowWindowManagerImpl, where child 0 is the scrim and child 1 is the inflated
 * layout. The animation tests pause ShadowChoreographer first, so frames advance only as idleFor
 * steps the clock.
 */
package com.garmenex.popuplayout

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The jobs of ../shared/JOBS.md, through the library as a caller app uses it. */
@RunWith(RobolectricTestRunner::class)
class PopupLayoutTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * freshly set-up activity.
     */
    private val activity = newActivity()

    private fun newActivity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Runs every main-looper task that is already due, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Steps the clock, with ShadowChoreographer paused, so that frames and animations advance with it. */
    private fun idleFor(millis: Long) =
        repeat((millis / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    /**
     * Keeps the order in which windows were added, so last() is the popup shown most recently.
     */
    private fun popups(on: FragmentActivity = activity): List<PopupView> =
        Shadow.extract<ShadowWindowManagerImpl>(on.windowManager).views.filterIsInstance<PopupView>()

    @Test
    fun showOpensScrimThenLayoutOverActivityAndCallsBackOnce() {
        // Records every callback call, so the final assert proves exactly one call, made with the
        // attached popup and the controller that show returned.
        val calls = mutableListOf<Pair<View, Controller>>()
        val controller = Builder(activity).setLayoutRes(R.layout.popup)
            .setOnLayoutInflatedCallback { view, controller -> calls += view to controller }
            .show()
        idle()

        // single() fails if show added no window or more than one.
        val popup = popups().single()
        assertTrue(popup.isAttachedToWindow)
        val params = popup.layoutParams as WindowManager.LayoutParams
        // The popup uses the decor view's window token, which attaches it to the activity's
        // window.
        assertEquals(activity.window.decorView.windowToken, params.token)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height)
        // The scrim comes first, so it is drawn beneath the inflated layout.
        assertEquals(2, popup.childCount)
        assertTrue(popup.getChildAt(0).background is ColorDrawable)
        assertEquals(R.id.popup_root, popup.getChildAt(1).id)
        assertEquals(listOf<Pair<View, Controller>>(popup to controller), calls)
    }

    @Test
    fun backRemovesPopupWhenBackCancelableThenGoesToActivity() {
        Builder(activity).setLayoutRes(R.layout.popup).show()
        idle()
        // The first back press only closes the popup; the second reaches the activity and finishes
        // it.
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
        // With back-cancel off, the popup stays, and the press does not pass through to finish the
        // activity.
        assertEquals(1, popups(other).size)
        assertFalse(other.isFinishing)
    }

    @Test
    fun showAgainWhileShownAddsNothingAndNoLayoutOpensEmpty() {
        // No layout is set, so the window opens with no children at all, scrim included; single()
        // shows that the second show added no window.
        val controller = Builder(activity).build()
        controller.show()
        idle()
        controller.show()
        idle()
        assertEquals(0, popups().single().childCount)
    }

    @Test
    fun scrimShowsColourRgbWithItsAlphaAsViewAlpha() {
        // Each case gives the builder, the scrim drawable's expected opaque colour and the alpha
        // byte expected as view alpha. For example, "8f0a" expands nibble by nibble to 0x88ff00aa,
        // giving view alpha 0x88/255 ≈ 0.533.
        for ((builder, rgb, alpha) in listOf(
                Triple(Builder(activity), 0xff000000.toInt(), 0xb2),
                Triple(Builder(activity).setBackgroundColor(0x40ff8000), 0xffff8000.toInt(), 0x40),
                Triple(Builder(activity).setBackgroundColor("8f0a"), 0xffff00aa.toInt(), 0x88))) {
            builder.setLayoutRes(R.layout.popup).show()
            idle()
            // last() is needed because the popups from earlier cases are still shown.
            val scrim = popups().last().getChildAt(0)
            assertEquals(rgb, (scrim.background as ColorDrawable).color)
            assertEquals(alpha / 255f, scrim.alpha, 0.001f)
        }
    }

    @Test
    fun parseColorTakesOptionalHashAndShortFormsAndFallsBackToDefault() {
        assertEquals(0xff12abef.toInt(), ColorUtil.parseColor("12abef"))
        assertEquals(0x8012abef.toInt(), ColorUtil.parseColor("#8012abef"))
        assertEquals(0xffff00aa.toInt(), ColorUtil.parseColor("#f0a"))
        assertEquals(0x88ff00aa.toInt(), ColorUtil.parseColor("#8f0a"))
        // Input that is not valid hex falls back to 0xb2000000, the same colour as the default
        // scrim.
        assertEquals(0xb2000000.toInt(), ColorUtil.parseColor("#zz0000"))
    }

    @Test
    fun dismissRemovesPopupAndShowOpensNewOneWhileOldAnimatesOut() {
        val controller = Builder(activity).setLayoutRes(R.layout.popup)
            .setExitAnimation(AlphaAnimation(1f, 0f).apply { duration = 200 }).build()
        controller.show()
        idle()
        val first = popups().single()
        controller.dismiss()
        controller.show()
        // The dismissed window stays while its 200 ms exit animation runs, so the new show adds a
        // second window beside it.
        assertEquals(2, popups().size)
        idle()
        // show built a fresh PopupView rather than reusing the one that was animating out.
        assertNotSame(first, popups().single())

        // After back has closed it, and before its first attach, dismiss neither throws nor leaves a popup or back hook.
        controller.dismiss()
        val plain = Builder(activity).setLayoutRes(R.layout.popup).show()
        idle()
        activity.onBackPressed()
        idle()
        // plain was already closed by back, so this dismiss comes second and must be harmless.
        plain.dismiss()
        Builder(activity).setLayoutRes(R.layout.popup).setExitAnimation(AlphaAnimation(1f, 0f).apply { duration = 200 })
            .setOnLayoutInflatedCallback { _, _ -> }.show().dismiss()
        idle()
        assertTrue(popups().isEmpty())
        // A leftover back hook would swallow this press, so the activity finishing shows that none
        // remains.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapOnContentRootCancelsUnlessDisabledAndTapOnChildNever() {
        Builder(activity).setLayoutRes(R.layout.popup).show()
        idle()
        tapCentre(R.id.popup_text)
        tapCentre(R.id.popup_button)
        assertEquals(1, popups().size)
        // The point (1, 1) lies away from the text and the button, and a tap there is expected to
        // close the popup.
        tap(popups().single(), 1f, 1f)
        assertTrue(popups().isEmpty())

        Builder(activity).setLayoutRes(R.layout.popup).setEverywhereCancelable(false).show()
        idle()
        tap(popups().single(), 1f, 1f)
        assertEquals(1, popups().size)
    }

    private fun tapCentre(id: Int) {
        val view = popups().single().findViewById<View>(id)!!
        // The window offset plus half the view's size gives its centre in the coordinates of the
        // root view that receives the events.
        val at = IntArray(2).also(view::getLocationInWindow)
        tap(view.rootView, at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    private fun tap(root: View, x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down followed by an up at the same point makes a tap, so click listeners fire.
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    @Test
    fun animationsPlayOnContentAndScrimAndWindowGoesWhenExitEnds() {
        ShadowChoreographer.setPaused(true)
        val builder = Builder(activity).setLayoutRes(R.layout.popup)
            .setBackgroundColor("#80000000")
            .setEnterAnimation(R.anim.fade_in)
            .setExitAnimation(R.anim.fade_out)
            .setOnLayoutInflatedCallback { view, controller ->
                view.findViewById<Button>(R.id.popup_button)?.setOnClickListener { controller.dismiss() }
            }
        builder.show()
        // After 150 ms the enter animation is still running, and the scrim's alpha lies strictly
        // between 0 and 0x80/255 ≈ 0.502, so it fades together with the content.
        idleFor(150)
        val popup = popups().single()
        val scrim = popup.getChildAt(0)
        assertTrue(builder.enterAnimation!!.hasStarted() && !builder.enterAnimation!!.hasEnded())
        assertTrue(scrim.alpha > 0f && scrim.alpha < 0x80 / 255f)
        idleFor(350)
        assertTrue(builder.enterAnimation!!.hasEnded())
        // Once the animation has ended, the scrim rests at the alpha byte of "#80000000".
        assertEquals(0x80 / 255f, scrim.alpha, 0.001f)

        // The click listener set in the inflate callback calls dismiss, which starts the exit
        // animation.
        popup.findViewById<Button>(R.id.popup_button)!!.performClick()
        idleFor(150)
        assertTrue(scrim.alpha > 0f && scrim.alpha < 0x80 / 255f)
        // The window stays attached while the exit animation runs and is removed only when it
        // ends.
        assertTrue(builder.exitAnimation!!.hasStarted() && popups().size == 1)
        idleFor(350)
        assertTrue(builder.exitAnimation!!.hasEnded() && popups().isEmpty())
    }

    @Test
    fun missingAnimResourceLeavesNoAnimation() {
        ShadowChoreographer.setPaused(true)
        val controller = Builder(activity).setLayoutRes(R.layout.popup)
            .setEnterAnimation(0x7f0f0000).setExitAnimation(0x7f0f0000).show()
        idleFor(50)
        // With no animation loaded, the scrim already sits at the default alpha 0xb2/255 after 50
        // ms.
        assertEquals(0xb2 / 255f, popups().single().getChildAt(0).alpha, 0.001f)
        controller.dismiss()
        // Without an exit animation, dismiss removes the window at once, with no idle needed.
        assertTrue(popups().isEmpty())
    }

    @Test
    fun fragmentPopupTakesItsActivityAndGoesAtOnceWithTheFragment() {
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // A fragment-based builder places the popup on the window of the fragment's activity.
        Builder(fragment).setLayoutRes(R.layout.popup).setExitAnimation(R.anim.fade_out).show()
        idle()
        assertEquals(1, popups().size)
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // commitNow removes the fragment synchronously, and the popup goes with it at once, even
        // though an exit animation is set.
        assertTrue(popups().isEmpty())
    }
}
