/*
 * Connects the SlipView slide gesture to the hosting activity and to the previous activity, which
 * the previousActivity lambda supplies (null by default). As the offset changes, the previous
 * activity's decor view is moved by half of the remaining offset. Once the page has finished, the
 * host activity is finished without a system transition. When eatBack is set, the back key starts
 * the animated finish.
 */
package ldk.util.slipview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import java.lang.ref.WeakReference

class SlipRootView(context: Context?, attrs: AttributeSet? = null) : SlipView(context, attrs) {

    /**
     * Weakly captured at the start of an animated finish, so offset updates can still move the
     * previous activity if the lambda later returns null.
     */
    private var tmpPreviousActivity: WeakReference<Activity>? = null
    var previousActivity: () -> Activity? = { null }
    var eatBack: Boolean = false

    init {
        val a = context!!.obtainStyledAttributes(attrs, R.styleable.SlipRootView)
        // Defaults to true when the layout does not set the attribute.
        eatBack = a.getBoolean(R.styleable.SlipRootView_eatBack, true)
        a.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Half a second after attach, the previous activity's horizontal shift is reset to 0;
        // vertical translation is left untouched.
        postDelayed({
            previousActivity.invoke()?.window?.decorView?.translationX = 0f
            if (DEBUG) Log.v(TAG, "close previous activity")
        }, 500)
    }

    private fun getActivity(): Activity {
        var context = this@SlipRootView.context
        // Unwraps ContextWrapper layers until an Activity is found, and throws otherwise.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        throw IllegalStateException("Your View must attached on activity")
    }

    fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform dimension by name and returns 0 if it is not found.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    override fun finishPageWithAnimation() {
        super.finishPageWithAnimation()
        tmpPreviousActivity = WeakReference(previousActivity.invoke())
    }

    override fun onOffsetChanged(offset: Float) {
        super.onOffsetChanged(offset)
        val previous = previousActivity.invoke() ?: tmpPreviousActivity?.get()
        previous?.window?.decorView?.let {
            // Offset 1 gives 0, 0.5 gives -0.25 and 0 gives -0.5, so with width 1080 at offset 0
            // the previous activity sits 540 px to the left.
            val backOffset = (offset - 1.0f) * 0.5f
            if (isHorizontal()) {
                it.translationX = backOffset * width
            } else {
                it.translationY = backOffset * height
            }
        }
    }

    override fun onPageFinished() {
        super.onPageFinished()
        finishActivity()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && eatBack) {
            finishPageWithAnimation()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun finishActivity() {
        val activity = getActivity()
        activity.finish()
        // Called right after finish to suppress the system close animation, since the slide has
        // already played.
        activity.overridePendingTransition(0, 0)
    }

    companion object {

        val TAG = "SlipRootView"

        /**
         * Slides the decor view left by a fifth of its width over 250 ms, e.g. width 1080 moves it
         * to -216 px.
         */
        fun preActivityCloseExistAnimation(activity: Activity) {
            val decor = activity.window.decorView
            ViewCompat.animate(decor).translationX(-decor.width / 5.0f).apply {
                duration = 250
                start()
            }
        }
    }
}
