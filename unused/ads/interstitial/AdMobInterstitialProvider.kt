/*
 * Loads and shows AdMob interstitials for the InterstitialAdProvider base class. loadAd launches a
 * main-thread coroutine that announces the load, then suspends until the AdMob load callback
 * resumes it. The callback passes the ad, or null, to the provider's onAdLoaded and reports
 * success or failure to the loading listener. showAd attaches a FullScreenContentCallback that
 * forwards each full-screen event to the request callback, then displays the ad. A loaded ad's
 * paid events become PaidEvent records sent to the analytics tracker.
 */
package ads.interstitial

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.telriro.premiumhelper.AnalyticsTracker
import ads.config.AdConfiguration
import ads.fullscreen.FullscreenAdListener
import ads.model.AdRequestCallback
import ads.model.AdResult
import ads.model.AdType
import ads.model.PaidEvent
import app.interstitial.InterstitialAdProvider
import logging.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class AdMobInterstitialProvider(
    phScope: CoroutineScope,
    private val configuration: AdConfiguration,
    private val analytics: AnalyticsTracker
) : InterstitialAdProvider<InterstitialAd>(phScope) {

    override suspend fun loadAd(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener
    ): Job {
        // The returned Job completes only after the load callback resumes the continuation;
        // cancelling the Job cancels the continuation, and the callback then finds it inactive.
        return scope.launch(Dispatchers.Main) {
            notifyLoadStarted()
            loadingCallback.onLoadingStarted()
            Logger.d("$logTag AdMob start ad loading. AdUnitId=$adUnitId")
            // The continuation is handed to the load callback, which is the only place it is
            // resumed.
            suspendCancellableCoroutine {
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(
                    activity,
                    adUnitId,
                    adRequest,
                    createLoadCallback(
                        activity,
                        adUnitId,
                        loadingCallback,
                        it
                    )
                )
            }
        }
    }

    private fun createLoadCallback(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener,
        continuation: CancellableContinuation<Unit>
    ): InterstitialAdLoadCallback {
        return AdMobInterstitialLoadCallback(
            continuation,
            this,
            loadingCallback,
            activity,
            adUnitId
        )
    }

    override fun showAd(
        activity: Activity,
        interstitial: InterstitialAd,
        requestCallback: AdRequestCallback
    ) {
        // Assigned before show(activity) so the events raised by showing reach requestCallback.
        interstitial.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Logger.d("$logTag AdMob onAdClicked")
                requestCallback.onAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                Logger.d("$logTag AdMob onAdDismissedFullScreenContent")
                requestCallback.onAdDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Logger.d("$logTag AdMob onAdFailedToShowFullScreenContent. Error code=${error.code}")
                // The AdMob error is converted with mapToPhAdError before it reaches
                // requestCallback.
                requestCallback.onAdShowFailed(error.mapToPhAdError())
            }

            override fun onAdImpression() {
                Logger.d("$logTag AdMob onAdImpression")
                requestCallback.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                Logger.d("$logTag AdMob onAdShowedFullScreenContent")
                requestCallback.onAdShown()
            }
        }

        interstitial.show(activity)
    }

    /**
     * Bridges the AdMob load result to the suspended loadAd coroutine. Every outcome calls
     * provider.onAdLoaded once, and the continuation is resumed only while it is still active.
     */
    private class AdMobInterstitialLoadCallback(
        private val continuation: CancellableContinuation<Unit>,
        private val provider: AdMobInterstitialProvider,
        private val loadingCallback: FullscreenAdListener,
        private val activity: Activity,
        private val adUnitId: String
    ) :
        InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            // If loadAd's job was cancelled before AdMob answered, the loaded ad is dropped. The
            // listener gets a LoadError, the provider is given null, and the continuation is not
            // resumed.
            if (!continuation.isActive) {
                Logger.w("${provider.logTag} onAdLoaded. Job not active. Return")
                loadingCallback.onLoadFailed(activity, AdResult.LoadError("Loading scope isn't active"))
                provider.onAdLoaded(null)
                return
            }

            Logger.d("${provider.logTag} AdMob interstitial loaded. AdUnitId=${ad.adUnitId}")
            // The paid event uses the adUnitId passed to loadAd, not ad.adUnitId.
            ad.setOnPaidEventListener {
                reportPaidEvent(adUnitId, ad, provider, it)
            }
            // The provider stores the ad first, then the listener hears of success, then loadAd's
            // coroutine resumes and its Job completes.
            provider.onAdLoaded(ad)
            loadingCallback.onLoadSuccess()
            continuation.resume(Unit)
        }

        private fun reportPaidEvent(
            adUnitId: String,
            interstitialAd: InterstitialAd,
            provider: AdMobInterstitialProvider,
            adValue: AdValue
        ) {
            // The mediation adapter class name from the response records which adapter served the
            // ad.
            val paidEvent = PaidEvent.create(
                adUnitId = adUnitId,
                adType = AdType.INTERSTITIAL,
                adValue = adValue,
                adapter = interstitialAd.responseInfo.mediationAdapterClassName
            )

            with(provider.analytics) {
                trackPaidEvent(paidEvent)
            }
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // This is the same cancelled-job path as in onAdLoaded: the listener sees the
            // inactive-scope LoadError, not AdMob's own error.
            if (!continuation.isActive) {
                Logger.d("${provider.logTag} onAdFailedToLoad. Job not active. Return")
                loadingCallback.onLoadFailed(
                    activity,
                    AdResult.LoadError("Loading scope isn't active")
                )
                provider.onAdLoaded(null)
                return
            }

            Logger.e("${provider.logTag} AdMob interstitial loading failed. Error - ${error.message}")
            // On failure the provider is cleared before the listener is told, which is the reverse
            // of the success order.
            provider.onAdLoaded(null)
            loadingCallback.onLoadFailed(activity, AdResult.LoadError(error.message))
            continuation.resume(Unit)
        }
    }
}
