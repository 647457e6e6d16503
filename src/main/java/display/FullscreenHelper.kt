package display

import android.app.Activity
import android.view.WindowInsets
import android.view.WindowInsetsController

/** Hides the system bars of an activity's window, or shows them again. */
object FullscreenHelper {
    fun setFullscreen(activity: Activity, fullscreen: Boolean) {
        // Without an insets controller the bars are left as they are.
        val controller = activity.window.insetsController ?: return
        if (fullscreen) {
            // Bars swiped in come back only for a moment.
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsets.Type.systemBars())
        } else {
            // Showing the bars does not reset the swipe behaviour set above.
            controller.show(WindowInsets.Type.systemBars())
        }
    }
}
