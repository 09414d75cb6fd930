/*
 * Checks the ApplicationSingleTask held by ExampleApplication while Robolectric drives
 * ExampleActivity instances through their lifecycles. The task receives the callbacks of every
 * activity built here, and the tests read it back through currentActivity, previousActivity,
 * isInFront and clearTask. openOver pauses the lower activity, creates the upper one, and then
 * saves and stops the lower one, so the task sees the callbacks in the order the platform uses.
 */
package ldk.util.slipview

import android.os.Bundle
import ldk.util.slipview.example.ExampleActivity
import ldk.util.slipview.example.ExampleApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The ApplicationSingleTask of the example Application, fed by real activity lifecycles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ApplicationSingleTaskTest {

    /**
     * The task is read from the running application, so every activity built in a test reports to
     * this same instance.
     */
    private val task = (RuntimeEnvironment.getApplication() as ExampleApplication).singleTask

    private fun open(): ActivityController<ExampleActivity> =
        Robolectric.buildActivity(ExampleActivity::class.java).setup()

    /** Opens an activity over [below] in the system's order: pause, create, save, stop. */
    private fun openOver(below: ActivityController<ExampleActivity>, state: Bundle = Bundle()): ActivityController<ExampleActivity> {
        // The lower activity must be paused before the upper one is created, and saved and stopped
        // only afterwards; the caller's bundle is filled so a test can later recreate the activity
        // from it.
        below.pause()
        val above = open()
        below.saveInstanceState(state).stop()
        return above
    }

    @Test
    fun currentAndPreviousFollowTheActivitiesAsTheyOpenStopAndFinish() {
        val first = open()
        assertSame(first.get(), task.currentActivity())
        assertNull(task.previousActivity())

        val second = openOver(first)
        assertSame(second.get(), task.currentActivity())
        assertSame(first.get(), task.previousActivity())
        assertTrue(task.isInFront())

        // Stopping the top activity with nothing opened over it stands for the app going to the
        // background: isInFront turns false, but the current and previous slots stay as they were.
        second.pause().stop()
        assertFalse(task.isInFront())
        assertSame(second.get(), task.currentActivity())
        assertSame(first.get(), task.previousActivity())

        // This is back navigation in platform order: the top finishes, the one below restarts and
        // resumes, and only then is the top destroyed, which leaves first as the only tracked
        // activity.
        second.get().finish()
        first.restart().resume()
        second.destroy()
        assertSame(first.get(), task.currentActivity())
        assertNull(task.previousActivity())

        // A new activity over first makes first the previous activity again.
        openOver(first)
        assertSame(first.get(), task.previousActivity())
    }

    @Test
    fun aSlotDestroyedAfterSavingStateHidesOlderOnesUntilItsActivityIsRecreated() {
        val first = open()
        val second = openOver(first)
        val state = Bundle()
        val third = openOver(second, state)
        // second is destroyed after its state was saved. previousActivity() then returns null
        // rather than skipping past it, while previousActivity(false) passes over the empty slot
        // to first.
        second.destroy()
        assertNull(task.previousActivity())
        assertSame(first.get(), task.previousActivity(false))

        // Recreating from the bundle saved by openOver fills the empty slot with the new instance.
        val recreated = Robolectric.buildActivity(ExampleActivity::class.java).create(state).get()
        assertSame(recreated, task.previousActivity())

        third.pause().stop().saveInstanceState(Bundle()).destroy()
        assertNull(task.currentActivity())
    }

    @Test
    fun clearTaskKeepsOnlyTheVisibleActivityWhenAsked() {
        val first = open()
        val second = openOver(first)
        // clearTask(true) drops every tracked activity except the visible one.
        task.clearTask(true)
        assertSame(second.get(), task.currentActivity())
        assertNull(task.previousActivity())

        openOver(second)
        assertSame(second.get(), task.previousActivity())
        // first is untracked since clearTask, so its saved state carries no index.
        Robolectric.buildActivity(ExampleActivity::class.java).create(Bundle().also { first.saveInstanceState(it) })
        assertSame(second.get(), task.previousActivity())

        // Without the argument, clearTask drops the visible activity as well, and isInFront turns
        // false.
        task.clearTask()
        assertNull(task.currentActivity())
        assertFalse(task.isInFront())
    }
}
