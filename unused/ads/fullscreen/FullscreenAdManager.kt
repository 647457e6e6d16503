/*
 * Base for fullscreen ad types that keeps an ad preloading and lets one show request run at a
 * time. From construction it tracks the resumed activity through lifecycle callbacks. preCacheAd
 * waits, then passes that activity to the subclass's loadAd, or schedules a retry when no activity
 * is visible. A load success resets the retry counter; a failure reports the error, frees the
 * request slot and retries with a growing delay. tryAcquireRequest claims the single request slot,
 * and clearPendingRequest frees it after a close or show error and starts the next preload.
 */
package ads.fullscreen

import android.app.Activity
import android.app.Application
import com.telriro.premiumhelper.AnalyticsTracker
import com.telriro.premiumhelper.PreferencesStore
import eu.Logger
import fk.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import oj.AdRequestCallback
import oj.AdResult
import oj.AdType
import qj.ConfigurationProvider
import qj.ConfigurationSnapshot
import vk.AdConfiguration
import lifecycle.ActivityLifecycleAdapter
import kotlin.math.pow

internal abstract class FullscreenAdManager(
    protected val phScope: CoroutineScope,
    protected val application: Application,
    protected val configuration: AdConfiguration,
    protected val preferences: PreferencesStore,
    protected val analytics: AnalyticsTracker,
) : FullscreenAdListener {

    abstract val adType: AdType

    protected abstract val adTag: String

    private val configurationProvider = ConfigurationProvider(configuration)
    /**
     * Refreshed only in onConfigurationReady; other code can read it but only this class sets it.
     */
    var currentConfiguration: ConfigurationSnapshot = configurationProvider.snapshot()
        private set

    /**
     * Resumed activity, or null once it has paused and no other activity has resumed within 100
     * ms.
     */
    private var currentVisibleActivity: Activity? = null
    /**
     * Non-null while a show request is in progress; tryAcquireRequest checks and claims it under
     * synchronized(this).
     */
    private var pendingRequestCallback: AdRequestCallback? = null

    protected var lastLoadingStartTime: Long = 0L

    /**
     * Counts consecutive retries for the backoff in scheduleRetry; reset on load success or new
     * configuration.
     */
    protected var retryCount: Int = 0

    open fun onProviderInitCompleted() {
        Logger.d("$adTag onAdsProviderInitCompleted")
        preCacheAd()
    }

    open fun onConfigurationReady() {
        Logger.d("$adTag onConfigurationReady")
        currentConfiguration = configurationProvider.snapshot()
        // After a configuration change, the next retry starts again from the shortest delay.
        retryCount = 0
    }

    open fun onLoadResult(isSuccess: Boolean) {
        // no-op by default
    }

    open fun onShowStarted() {
        Logger.d("$adTag onStartShow")
        analytics.trackStartShow(adType)
    }

    open fun onShowError(activity: Activity, error: AdResult) {
        Logger.e("$adTag onError: error=$error")
        clearPendingRequest()
        ErrorReporter.report(activity, adType.toString().lowercase(), error.message)
    }

    open fun onAdImpression() {
        Logger.d("$adTag onImpression")
    }

    open fun onAdClicked() {
        Logger.d("$adTag onClick")
        analytics.trackClick(adType)
    }

    open fun onAdClosed() {
        Logger.d("$adTag onClosed")
        clearPendingRequest()
    }

    open fun preCacheAd(delay: Long = 0) {
        Logger.d("$adTag preCacheAd: delay=$delay")
        // Runs in phScope, so callers return at once; the activity is read after the delay, so one
        // that paused meanwhile is not used.
        phScope.launch {
            delay(delay)
            val activity = currentVisibleActivity
            if (activity == null) {
                Logger.w("$adTag preCacheAd: <currentVisibleActivity> is null, load again with delay")
                scheduleRetry()
            } else {
                loadAd(activity)
            }
        }
    }

    fun clearPendingRequest() {
        pendingRequestCallback = null
        // Freeing the slot immediately starts loading the next ad for the following request.
        preCacheAd()
    }

    protected fun scheduleRetry() {
        // The counter is bumped first, so the delay is 2^n seconds: the first retry waits 2000 ms,
        // the second 4000 ms, the third 8000 ms.
        retryCount++
        preCacheAd(2.0.pow(retryCount).toLong() * 1000)
    }

    init {
        // Activity tracking starts as soon as the manager is built; this block follows the
        // property declarations, so currentVisibleActivity is already initialized.
        registerVisibleActivityListener()
    }

    override fun onLoadingStarted() {
        Logger.d("$adTag onLoadingStarted")
        lastLoadingStartTime = System.currentTimeMillis()
    }

    override fun onLoadSuccess() {
        onLoadResult(true)

        retryCount = 0
    }

    override fun onLoadFailed(activity: Activity, error: AdResult.Error) {
        onLoadResult(false)

        ErrorReporter.report(activity, adType.toString().lowercase(), error.message)

        // Clears the slot directly rather than through clearPendingRequest, which avoids an
        // immediate preload; scheduleRetry retries with backoff instead.
        pendingRequestCallback = null

        scheduleRetry()
    }

    protected open fun tryAcquireRequest(requestCallback: AdRequestCallback): Boolean {
        // Premium users get AdResult.Premium and never take the slot.
        if (preferences.isPremium()) {
            Logger.w(
                message = "$adTag User is Premium. Don't show ad for Premium users"
            )
            requestCallback.onResult(AdResult.Premium)
            return false
        }

        // Check and set happen under one lock, so two concurrent callers cannot both claim the
        // slot; the second gets AdResult.InProgress.
        synchronized(this) {
            if (pendingRequestCallback == null) {
                pendingRequestCallback = requestCallback
                // The slot stays taken until clearPendingRequest or onLoadFailed clears it.
                return true
            } else {
                Logger.w(
                    message = "$adTag Skip Ad. Previous request still in progress"
                )
                requestCallback.onResult(AdResult.InProgress)
            }
        }
        return false
    }

    private fun registerVisibleActivityListener() {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityResumed(activity: Activity) {
                if (currentVisibleActivity != activity) {
                    currentVisibleActivity = activity
                }
            }

            override fun onActivityPaused(activity: Activity) {
                phScope.launch {
                    // The wait lets the next activity resume first; the field is cleared only if
                    // the paused activity is still current, so switching from A to B keeps B.
                    delay(100)
                    if (currentVisibleActivity == activity) {
                        currentVisibleActivity = null
                    }
                }
            }
        })
    }

    /**
     * Subclass-specific loading for the given visible activity; preCacheAd is its only caller
     * here.
     */
    protected abstract suspend fun loadAd(activity: Activity)

    companion object
}
