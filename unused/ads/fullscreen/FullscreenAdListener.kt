/*
 * Callbacks reported as a fullscreen ad load starts, succeeds or fails.
 */
package ads.fullscreen

import android.app.Activity
import oj.AdResult

interface FullscreenAdListener {
    fun onLoadingStarted()
    fun onLoadSuccess()
    fun onLoadFailed(activity: Activity, error: AdResult.Error)
}
