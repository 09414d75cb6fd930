/*
 * Drives SlipRootView inside real ExampleActivity windows, using synthetic touches sent through
 * the decor view, key events, and a main looper advanced in fixed time steps. drag sends a down,
 * ten evenly spaced moves, an optional still pause and an up, then steps the settle through to its
 * end. It returns the page position from before the release, so one call can check both how the
 * page follows the finger and where it ends up. The tests cover each edge, short and long drags,
 * flings, the eatScroll, dragEdge and eatBack switches, the animated finish, the previous window's
 * movement, and the status bar height.
 */
package ldk.util.slipview

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import ldk.util.slipview.example.ExampleActivity
import ldk.util.slipview.example.ExampleApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The jobs of SlipView and SlipRootView, through the example activities as an app joins them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SlipRootViewTest {

    private fun open(): ActivityController<ExampleActivity> =
        Robolectric.buildActivity(ExampleActivity::class.java).setup()

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, so
     * animations progress in known time slices.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Touches in the view's own coordinates, sent through the window as a finger would. */
    private fun touch(activity: ExampleActivity, action: Int, x: Float, y: Float, downTime: Long) {
        // Touch coordinates given to the decor view are in window coordinates. Adding the root
        // view's window offset turns view-local points into window points; for example, a view at
        // (0, 24) turns y=100 into 124.
        val location = IntArray(2)
        activity.slipRootView.getLocationInWindow(location)
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
            x + location[0], y + location[1], 0)
        // Dispatching from the decor view runs the full interception path, so SlipRootView decides
        // whether to take the gesture just as it would for a real finger.
        activity.window.decorView.dispatchTouchEvent(event)
    }

    /**
     * Drags from one point to another in ten moves of [stepMs], holds still when [hold] (a slow
     * release), lets go and runs the settle to its end. Returns the page's left and top before
     * the release.
     */
    private fun drag(activity: ExampleActivity, fromX: Float, fromY: Float, toX: Float, toY: Float,
                     stepMs: Long = 16, hold: Boolean = true): Pair<Int, Int> {
        val page = activity.slipRootView.getChildAt(0)
        val downTime = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, fromX, fromY, downTime)
        // With the default 16 ms step the ten moves span 160 ms; with 4 ms the same distance takes
        // 40 ms, which makes the release fast enough to count as a fling.
        for (i in 1..10) {
            idle(stepMs)
            touch(activity, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, downTime)
        }
        // This position is captured before the hold and the release, so it shows only how the page
        // followed the finger.
        val moved = Pair(page.left, page.top)
        // After the 200 ms pause, a move to the same point leaves the most recent samples without
        // motion, so the release reads as a slow one.
        if (hold) {
            idle(200)
            touch(activity, MotionEvent.ACTION_MOVE, toX, toY, downTime)
        }
        touch(activity, MotionEvent.ACTION_UP, toX, toY, downTime)
        // computeScroll is called on each of 60 steps of 16 ms, about 960 ms in all, so a
        // scroller-driven settle moves forward at every looper tick and finishes before the
        // asserts.
        repeat(60) {
            idle(16)
            activity.slipRootView.computeScroll()
        }
        idle(16)
        return moved
    }

    private fun pageLeft(activity: ExampleActivity) = activity.slipRootView.getChildAt(0).left

    @Test
    fun leftEdgeDragPast30PercentClosesThePageAndAShortDragReturnsIt() {
        val activity = open().get()
        val width = activity.slipRootView.width

        // The page moves by exactly the finger's travel (62 - 2 = 60). After a short drag it
        // returns to 0 and the activity keeps running.
        assertEquals(60, drag(activity, 2f, 100f, 62f, 100f).first)
        assertEquals(0, pageLeft(activity))
        assertFalse(activity.isFinishing)

        // A 150-pixel drag from the same edge ends with the page a full width to the right and the
        // activity finishing.
        drag(activity, 2f, 100f, 152f, 100f)
        assertEquals(width, pageLeft(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rightEdgeDragFollowsToTheLeftAndClosesAtMinusWidth() {
        val activity = open().get()
        activity.slipRootView.edge = SlipView.EDGE_RIGHT
        val width = activity.slipRootView.width

        // With the right edge, the page follows a leftward drag, so the same 60-pixel travel gives
        // -60.
        assertEquals(-60, drag(activity, width - 2f, 100f, width - 62f, 100f).first)
        assertEquals(0, pageLeft(activity))
        assertFalse(activity.isFinishing)

        drag(activity, width - 2f, 100f, width - 152f, 100f)
        assertEquals(-width, pageLeft(activity))
        assertTrue(activity.isFinishing)

        // A short fling to the left closes it too.
        val flung = open().get()
        flung.slipRootView.edge = SlipView.EDGE_RIGHT
        // The same 60 pixels, but in 4 ms steps and with no hold, makes a fast release, and that
        // alone closes the page.
        drag(flung, width - 2f, 100f, width - 62f, 100f, stepMs = 4, hold = false)
        assertEquals(-width, pageLeft(flung))
        assertTrue(flung.isFinishing)
    }

    @Test
    fun aMostlyHorizontalSwipeMidPageDragsThePageOnlyWithEatScroll() {
        val activity = open().get()
        // From mid-page, a drag of 30 across and 100 down is mostly vertical and leaves the page
        // still, while 60 across and 10 down moves it by 60.
        assertEquals(0, drag(activity, 100f, 100f, 130f, 200f).first)
        assertEquals(60, drag(activity, 100f, 100f, 160f, 110f).first)

        activity.slipRootView.eatScroll = false
        // With eatScroll off, the same mostly horizontal mid-page drag no longer moves the page.
        assertEquals(0, drag(activity, 100f, 100f, 160f, 110f).first)
    }

    @Test
    fun anEdgeSetWhileDragEdgeIsOffTakesEffectWhenItIsSwitchedOn() {
        val activity = open().get()
        val view = activity.slipRootView
        view.eatScroll = false
        view.dragEdge = false
        // With both dragEdge and eatScroll off, not even a drag from the left edge moves the page.
        assertEquals(0, drag(activity, 2f, 100f, 62f, 100f).first)

        view.edge = SlipView.EDGE_TOP
        view.dragEdge = true
        // The top edge set while dragEdge was off now applies, so a drag from the left edge no
        // longer moves the page.
        assertEquals(Pair(0, 0), drag(activity, 2f, 100f, 62f, 100f))
        val (left, top) = drag(activity, 100f, 2f, 100f, 62f)
        // Only a lower bound is checked for the vertical travel; the exact figure is not asserted.
        assertTrue(left == 0 && top > 30)
    }

    @Test
    fun finishPageWithAnimationSlidesThePageOutWhileOffsetsAndBackgroundFollow() {
        val activity = open().get()
        val view = activity.slipRootView
        view.background = GradientDrawable()
        val offsets = ArrayList<Float>()
        // On every offset change, the callback checks that the background alpha tracks (1 -
        // offset) * 255; for example, an offset of 0.5 gives 127.
        view.offsetChangeFunction = {
            assertEquals(((1 - it) * 255).toInt(), view.background.alpha)
            offsets.add(it); null
        }

        view.finishPageWithAnimation()
        idle(400)
        assertTrue(offsets.size > 2)
        // The recorded offsets never decrease, and they end at 1 with the page shifted a full
        // width to the right.
        assertEquals(offsets.sorted(), offsets)
        assertEquals(1f, offsets.last())
        assertEquals(view.width.toFloat(), view.getChildAt(0).translationX)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBackKeyClosesTheSecondActivityAndTheFirstIsCurrentAgain() {
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        val first = open()
        val window = first.get().window.decorView
        // openNext starts the next activity and calls preActivityCloseExistAnimation. 250 ms later
        // the first window sits at a fifth of its width to the left, for example -64 on a
        // 320-pixel window.
        first.get().openNext()
        idle(250)
        assertEquals(-window.width / 5f, window.translationX)

        first.pause()
        // Robolectric records the intent that first started, and second is built from that intent.
        val second = Robolectric.buildActivity(ExampleActivity::class.java,
            shadowOf(first.get()).nextStartedActivity).setup()
        first.stop()
        assertSame(first.get(), app.singleTask.previousActivity())
        // Once the second activity is shown and 500 ms pass, the first window's translation is
        // back to 0.
        idle(500)
        assertEquals(0f, window.translationX)

        // During the slide the first window moves at half speed: -width / 2 with the page in
        // place, 0 with it gone.
        val width = second.get().slipRootView.width
        val offsets = ArrayList<Float>()
        second.get().slipRootView.offsetChangeFunction = { offsets.add(it); null }
        second.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Tasks are run one at a time so that the first window's translation can be checked
        // against the latest offset after each step; for example, an offset of 0.4 with width 320
        // gives (0.4 - 1) * 160 = -96.
        repeat(40) {
            ShadowLooper.runMainLooperOneTask()
            if (offsets.isNotEmpty()) assertEquals((offsets.last() - 1) * width / 2, window.translationX, 0.01f)
        }
        assertTrue(offsets.first() < 0.1f)
        assertEquals(0f, window.translationX)
        assertTrue(second.get().isFinishing)

        // second is paused, first restarts and resumes, and then second stops and is destroyed, so
        // the task ends with first current.
        second.pause()
        first.restart().resume()
        second.stop().destroy()
        assertSame(first.get(), app.singleTask.currentActivity())
    }

    @Test
    fun withoutEatBackTheBackKeyIsNotTaken() {
        val activity = open().get()
        activity.slipRootView.eatBack = false
        // A false return leaves the back key for the activity, and 400 ms later the page is still
        // in place and the activity is running.
        assertFalse(activity.slipRootView.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle(400)
        assertEquals(0f, activity.slipRootView.getChildAt(0).translationX)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aBottomEdgeCloseLeavesThePreviousWindowInPlace() {
        val first = open()
        // second opens over first by hand here, so first keeps no saved state.
        first.pause()
        val second = open().get()
        first.stop()
        val view = second.slipRootView
        view.edge = SlipView.EDGE_BOTTOM
        val offsets = ArrayList<Float>()
        view.offsetChangeFunction = { offsets.add(it); null }

        view.finishPageWithAnimation()
        idle(400)
        // With the bottom edge, the page leaves upward by its full height, and the first window's
        // translationY stays at 0.
        assertEquals(-view.height.toFloat(), view.getChildAt(0).translationY)
        assertEquals(offsets.sorted(), offsets)
        assertEquals(1f, offsets.last())
        assertEquals(0f, first.get().window.decorView.translationY)
        assertTrue(second.isFinishing)
    }

    @Test
    fun statusBarHeightIsTheSystemDimensionInPixels() {
        val view = open().get().slipRootView
        val res = view.resources
        val expected = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
        // This check rules out a trivial 0 == 0 match in case the system dimension were missing.
        assertTrue(expected > 0)
        assertEquals(expected, view.getStatusBarHeight())
    }
}
