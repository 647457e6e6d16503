// Stand-in for androidx.lifecycle's lifecycle-process (Android-only, not served on Maven Central): the
// lifecycle of the running application's process, STARTED while any of its activities is started.
// The real one starts with the process; this one follows activity starts and stops from its first
// get(), which the activity stand-in makes when an activity is created.
package androidx.lifecycle

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.os.Bundle

class ProcessLifecycleOwner private constructor(private val application: Application) : LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    private var startedActivities = 0

    init {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            }

            override fun onActivityStopped(activity: Activity) {
                // Stops at once here; the real owner delays ON_STOP briefly and also reports
                // resume and pause.
                if (startedActivities > 0 && --startedActivities == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private var owner: ProcessLifecycleOwner? = null

        @JvmStatic
        fun get(): LifecycleOwner {
            val application = ActivityThread.currentApplication()
            return owner?.takeIf { it.application === application }
                ?: ProcessLifecycleOwner(application).also { owner = it }
        }
    }
}
