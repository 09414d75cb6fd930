/*
 * Builds one page per activity, with a clickable TextView held by a SlipRootView set as the
 * content view. The previousActivity lambda asks the application's task each time it is called, so
 * it reflects the task as it stands at that moment. openNext starts another ExampleActivity and
 * then calls preActivityCloseExistAnimation, which the tests observe moving this window left.
 */
package ldk.util.slipview.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import ldk.util.slipview.SlipRootView

/**
 * An app's page: a SlipRootView holds it, and the user slides it off to go back.
 */
class ExampleActivity : Activity() {

    lateinit var slipRootView: SlipRootView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = TextView(this)
        page.text = "Open next"
        page.setOnClickListener { openNext() }

        slipRootView = SlipRootView(this)
        // The lambda looks up the task on each call, so whatever activity is previous at that
        // moment is used.
        slipRootView.previousActivity = { (application as ExampleApplication).singleTask.previousActivity() }
        slipRootView.addView(page)
        setContentView(slipRootView)
    }

    fun openNext() {
        startActivity(Intent(this, ExampleActivity::class.java))
        // This is called after startActivity, with this activity as the one whose window moves.
        SlipRootView.preActivityCloseExistAnimation(this)
    }
}
