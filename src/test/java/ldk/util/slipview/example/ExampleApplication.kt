package ldk.util.slipview.example

import android.app.Application
import ldk.util.slipview.ApplicationSingleTask

/**
 * An app's Application: one ApplicationSingleTask tracks every activity of the app.
 */
class ExampleApplication : Application() {

    val singleTask = ApplicationSingleTask()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(singleTask)
    }
}
