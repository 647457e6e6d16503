package ads.fullscreen

import android.app.Activity
import ads.AdRequestCallback
import ads.AdResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

abstract class FullscreenAdProvider<AdType : Any, RC : AdRequestCallback>(val phScope: CoroutineScope) {

    // condition to track and prevent multiple interstitial loading
    protected var loading = AtomicBoolean(false)
    // tag for log
    abstract fun getLogTag(): String
    // holds the loaded ad, null while none is available
    private val adFlow = MutableStateFlow<AdType?>(null)
    // job of the currently running load request
    private var loadJob: Job? = null

    fun isAdLoaded(): Boolean = adFlow.value != null
    fun isLoading(): Boolean = loading.get()

    /**
     * Loads a fullscreen ad for the given context.
     *
     * If the ad is already loaded, no action is taken. If the ad is not loaded,
     * [loadAd] is called to load the ad.
     */
    suspend fun loadFullscreenAd(
        context: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener
    ) {
        Logger.log("${getLogTag()} loadFullscreenAd:adUnitId=$adUnitId")
        if (isAdLoaded()) {
            Logger.log("${getLogTag()} FullscreenAd already loaded. Take it from cache")
        } else if (isLoading()) {
            Logger.log("${getLogTag()} FullscreenAd loading in progress")
        } else {
            // Only one load job is tracked, so any earlier one is cancelled first.
            loadJob?.cancel()
            loadJob = loadAd(context, adUnitId, loadingCallback)
        }

    }

    abstract suspend fun loadAd(
        context: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener
    ): Job

    /**
     * Clears the loading flag and publishes the ad, which resumes waitForFullscreenAd.
     */
    fun onAdLoaded(ad: AdType) {
        loading.set(false)
        adFlow.value = ad
    }

    /**
     * Subclasses set this so repeated requests skip a second load while one is running.
     */
    fun markLoading() {
        loading.set(true)
    }

    fun showFullscreenAd(
        context: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener,
        requestCallback: RC
    ) {
        phScope.launch {
            try {
                loadFullscreenAd(context, adUnitId, loadingCallback)
                // An ad that is not ready within timeoutMillis is reported as not loaded.
                val ad = waitForFullscreenAd(requestCallback.timeoutMillis())
                // The ad is taken out of the cache before it is shown, so every show uses a new ad
                // and the next request starts a fresh load.
                reset()
                if (ad == null) {
                    requestCallback.onFailure(AdResult.Failure.NOT_LOADED)
                } else {
                    showAd(context, ad, requestCallback)
                }
            } catch (e: Exception) {
                // Failures from loading or showing go to the request callback.
                requestCallback.onFailure(AdResult.fromException(e))
            }
        }
    }

    abstract fun showAd(
        containerActivity: Activity,
        interstitial: AdType,
        requestCallback: RC
    )

    /**
     * Suspends until an ad is published or the timeout ends. The default timeout waits without
     * limit. Returns null on timeout or on any exception.
     */
    internal suspend fun waitForFullscreenAd(timeout: Long = Long.MAX_VALUE): AdType? {
        return try {
            withTimeoutOrNull(timeout) {
                adFlow.first { it != null }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun reset() {
        this.adFlow.value = null
        loading.set(false)
        loadJob?.cancel()
        loadJob = null
    }
}
