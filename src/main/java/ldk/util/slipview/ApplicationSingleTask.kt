/*
 * Keeps a record of activities in integer slots, numbered in creation order, so callers can ask
 * for the current and the previous activity. onActivityCreated gives each activity a slot, either
 * a new one or the one it wrote to its saved-state Bundle under INDEX. onActivitySaveInstanceState
 * writes that slot and flags it. If a flagged activity is destroyed, its slot keeps the
 * placeholder mDestroyedActivity so the recreated instance can reclaim it; an unflagged activity
 * frees its slot. Resume and stop keep mCurrentVisibleActivity up to date, and the query methods
 * read the slots, mLargestIndex and that field.
 */
package ldk.util.slipview

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.util.SparseBooleanArray

open class ApplicationSingleTask : Application.ActivityLifecycleCallbacks {

    val INDEX = "SingleTask_Index"
    val TAG = "ApplicationSingleTask"

    /**
     * Maps slot index to activity; a slot whose activity was destroyed after saving state holds
     * the mDestroyedActivity placeholder instead.
     */
    protected val mIndex2Activities = SparseArray<Activity>()
    /**
     * Slots whose activity saved state and has not resumed since; this decides which branch
     * onActivityDestroyed takes.
     */
    private val mIndex2HasSaveState = SparseBooleanArray()
    // 当前使用的最大索引
    private var mLargestIndex = -1
    // 被系统杀死的 activity
    private val mDestroyedActivity = Activity()

    // 该字段不为空，表示 activity 在显示，与 previousActivity 同步
    private var mCurrentVisibleActivity: Activity? = null

    /**
     * 清除 Task
     */
    fun clearTask(excludeCurrentActivity: Boolean = false) {
        // With excludeCurrentActivity and a visible activity, that activity is kept alone in slot
        // 0, so the next created activity gets slot 1.
        mIndex2HasSaveState.clear()
        mIndex2Activities.clear()
        mLargestIndex = -1
        if (excludeCurrentActivity && mCurrentVisibleActivity != null) {
            mLargestIndex = 0
            mIndex2Activities.put(mLargestIndex, mCurrentVisibleActivity)
        } else {
            mCurrentVisibleActivity = null
        }
    }

    /**
     * 获取当前 activity
     */
    fun currentActivity(): Activity? {
        // Falls back to the highest slot when nothing is visible, and returns null if that slot
        // holds the placeholder.
        return if (mCurrentVisibleActivity != null) mCurrentVisibleActivity else mIndex2Activities.get(mLargestIndex)?.takeIf { it != mDestroyedActivity }
    }

    fun isInFront(): Boolean {
        return mCurrentVisibleActivity != null
    }

    /**
     * 获取前一个 activity
     */
    fun previousActivity(containDestroyed: Boolean): Activity? {
        // Fewer than two slots in use means there can be no predecessor.
        if (mLargestIndex < 1) {
            return null
        }
        val currentIndex: Int
        if (mCurrentVisibleActivity != null) {
            val index = mIndex2Activities.indexOfValue(mCurrentVisibleActivity)
            if (index == -1) {
                return null
            }
            currentIndex = mIndex2Activities.keyAt(index)
            // Side effect: the visible activity's slot becomes the top slot before searching below
            // it.
            mLargestIndex = currentIndex
        } else {
            currentIndex = mLargestIndex
        }
        var index = currentIndex - 1
        if (index < 0) {
            return null
        }
        // Walks down to slot 0, skipping gaps left by removed slots; with slots {0:A,
        // 1:placeholder, 2:C} and C visible, containDestroyed true gives null and false gives A.
        do {
            val previous = mIndex2Activities.get(index)
            if (previous != null) {
                if (previous != mDestroyedActivity) {
                    return previous
                }
                Log.e(TAG, "previous was destroyed by system, and not restored")
                if (containDestroyed) {
                    return null
                }
            }
        } while (index-- != 0)
        return null
    }

    fun previousActivity(): Activity? {
        return previousActivity(true)
    }

    override fun onActivityPaused(activity: Activity?) {
        if (SlipView.DEBUG) Log.v(TAG, "onActivityPaused, " + activity?.componentName)
    }

    override fun onActivityResumed(activity: Activity?) {
        if (SlipView.DEBUG) Log.v(TAG, "onActivityResumed, " + activity?.componentName)
        mCurrentVisibleActivity = activity
        // Throws if the framework passes a null activity.
        val index = keyOfValue(activity!!)
        if (index != -1) {
            // Clearing the flag on resume means a later destroy frees the slot instead of leaving
            // a placeholder.
            mIndex2HasSaveState.delete(index)
            mLargestIndex = index
        }
    }

    override fun onActivityStarted(activity: Activity?) {
        if (SlipView.DEBUG) Log.v(TAG, "onActivityStarted, " + activity?.componentName)
    }

    override fun onActivityDestroyed(activity: Activity?) {
        val index = keyOfValue(activity!!)
        if (index == -1) {
            Log.v(TAG, "onActivityDestroyed, and index is -1")
            return
        }
        // SparseBooleanArray.get returns false for a slot that was never flagged.
        val hasSavedState = mIndex2HasSaveState.get(index)
        if (SlipView.DEBUG) Log.v(TAG, "onActivityDestroyed, " + activity.componentName + ", and hasSavedState " + hasSavedState)
        if (hasSavedState) {
            // The slot stays occupied so the recreated activity, reading INDEX from its Bundle,
            // lands in the same place.
            mIndex2Activities.put(index, mDestroyedActivity)
        } else {
            // Only the top slot lowers mLargestIndex; freeing a middle slot leaves a gap.
            if (index == mLargestIndex) {
                --mLargestIndex
            }
            mIndex2HasSaveState.delete(index)
            mIndex2Activities.delete(index)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        if (SlipView.DEBUG) Log.v(TAG, "onActivitySaveInstanceState, " + activity?.componentName)
        val index = keyOfValue(activity!!)
        if (index == -1) {
            return
        }
        // Throws if outState is null.
        outState!!.putInt(INDEX, index)
        mIndex2HasSaveState.put(index, true)
    }

    private fun keyOfValue(activity: Activity): Int {
        val index = mIndex2Activities.indexOfValue(activity)
        if (index == -1) {
            Log.d(TAG, "currentList: " + mIndex2Activities)
            return -1
        }
        return mIndex2Activities.keyAt(index)
    }

    override fun onActivityStopped(activity: Activity?) {
        if (SlipView.DEBUG) Log.v(TAG, "onActivityStopped, " + activity?.componentName)
        if (activity == mCurrentVisibleActivity) {
            mCurrentVisibleActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        if (SlipView.DEBUG) Log.v(TAG, "onActivityCreated, " + activity?.componentName + "， " + savedInstanceState)
        // A saved state without an index (the activity was untracked when saved) takes a new slot.
        val index = if (savedInstanceState != null && savedInstanceState.containsKey(INDEX)) {
            savedInstanceState.getInt(INDEX)
        } else {
            // New slot is one above the current top, e.g. -1 after clearTask gives slot 0.
            ++mLargestIndex
            mLargestIndex
        }
        // Overwrites whatever the slot held, including the placeholder.
        mIndex2Activities.put(index, activity)
    }
}
