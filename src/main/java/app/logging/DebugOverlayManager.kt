/*
 * Shows a floating debug log overlay on whichever activity is in the foreground, gated by a check
 * that reruns each time the app process starts. initialize adds a process lifecycle observer. On
 * each start it runs SecretActivityChecker.check on the IO dispatcher and applies the result on
 * Main. A passing check registers this object for activity callbacks and builds one hidden
 * overlay; a failing one unregisters, detaches and drops the overlay and disables the
 * LogController. The resume and pause callbacks move the overlay between activities' decor views,
 * and updateOverlayVisibility toggles it.
 */
package app.logging

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import yk.SecretActivityChecker
import lifecycle.ActivityLifecycleAdapter

class DebugOverlayManager(private val debugDataManager: LogController) : ActivityLifecycleAdapter() {

    /**
     * Null until a check passes and reset to null when a later check fails, so the next passing
     * check builds a fresh overlay.
     */
    private var overlayView: DebugModeDialog? = null
    /**
     * Weak, so a paused or destroyed activity is not kept alive by the manager.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Prevents registering the callbacks again on repeated foreground starts.
     */
    private var registered = false

    fun initialize(application: Application, scope: CoroutineScope) {

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onStart(owner: LifecycleOwner) {
                scope.launch(Dispatchers.Main) {

                    val show = withContext(Dispatchers.IO) {
                        SecretActivityChecker.check(application)
                    }

                    if (show) {
                        if (!registered) {
                            application.registerActivityLifecycleCallbacks(this@DebugOverlayManager)
                            registered = true
                        }

                        // Built once per enabled period; later starts keep the existing overlay
                        // and whatever visibility it had.
                        if (overlayView == null) {
                            val overlay = DebugModeDialog(application.applicationContext)

                            val width = application.applicationContext.resources.displayMetrics.widthPixels
                            val height = application.applicationContext.resources.displayMetrics.heightPixels

                            // The overlay takes two thirds of the screen in each direction
                            val dialogWidth = width * 2 / 3

                            // With a 1080 x 2400 screen and a 16 dp margin of 48 px, the size is
                            // 720 x 1600 and x is 1080 - 720 - 48 = 312, leaving the margin on the right.
                            overlay.setLayoutBounds(
                                width = dialogWidth,
                                height = height * 2 / 3,
                                x = width - dialogWidth - overlay.dpToPx(16),
                                y = overlay.dpToPx(16)
                            )

                            // Starts hidden and detached until updateOverlayVisibility shows it.
                            overlay.hide()
                            overlayView = overlay

                            overlayView?.debugDataManager = debugDataManager
                        }

                    } else {
                        if (registered) {
                            application.unregisterActivityLifecycleCallbacks(this@DebugOverlayManager)
                            registered = false
                        }

                        overlayView?.let {
                            val rootView = activityRef?.get()?.window?.decorView

                            // With no live activity, rootView is null; the comparison then matches
                            // only an unattached overlay, and the safe cast makes removal a no-op.
                            if (it.parent == rootView) {
                                (rootView as? ViewGroup)?.removeView(it)
                            }
                        }
                        overlayView = null

                        // Runs on every failing check, even if the overlay was never shown.
                        debugDataManager.setEnabled(enabled = false)
                    }
                }
            }
        })
    }

    fun updateOverlayVisibility() {
        overlayView?.let {

            // Hiding detaches the view and turns the controller off; showing attaches it and turns
            // the controller on, keeping both in step.
            if (it.isOverlayVisible()) {
                it.hide()

                val activity = activityRef?.get()
                val rootView = activity?.window?.decorView

                if (it.parent == rootView) {
                    (rootView as? ViewGroup)?.removeView(it)
                }

                debugDataManager.setEnabled(enabled = false)
            } else {
                it.show()

                val activity = activityRef?.get()
                val rootView = activity?.window?.decorView
                // With no resumed activity the overlay is marked shown but left unattached;
                // onActivityResumed attaches it later because it is visible and has no parent.
                if (rootView != null && it.parent != rootView && rootView is ViewGroup) {
                    rootView.addView(it)
                    it.bringToFront()
                }

                debugDataManager.setEnabled(enabled = true)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        debugDataManager.setScreenName(activity::class.java.simpleName)

        overlayView?.let { dialog ->
            if (dialog.isOverlayVisible() && dialog.parent == null) {

                val rootView = activity.window.decorView
                (rootView as ViewGroup).addView(dialog)
                dialog.bringToFront()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only for the stored activity, so a reference to a different activity is kept.
        if (activityRef?.get() == activity) {
            activityRef = null
        }

        // Detaches from any parent, since a view that still has a parent cannot be added to the
        // next activity's decor view.
        overlayView?.let { dialog ->
            if (dialog.parent != null) {
                (dialog.parent as? ViewGroup)?.removeView(dialog)
            }
        }
    }
}
