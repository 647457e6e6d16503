/*
 * Loads and shows AppLovin MAX rewarded ads on top of a shared fullscreen provider base class.
 * Loading launches a main-thread coroutine that suspends until the SDK reports success or failure.
 * It then stores the loaded ad, or null, in the base class and reports the result to the loading
 * callback. Showing swaps in a second listener that forwards display, click, hide and reward
 * events to the request callback and the base-class notifiers. Revenue from each loaded ad is sent
 * to the analytics tracker.
 */
package ads.rewarded.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.telriro.premiumhelper.AnalyticsTracker
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import ads.fullscreen.FullscreenAdListener
import logging.Logger
import model.AdResult
import model.AdRevenueEvent
import model.AdType
import errors.MaxErrorMapper
import fullscreen.BaseFullscreenProvider
import fullscreen.FullscreenRequestCallback
import fullscreen.FullscreenReward

internal class ApplovinRewardedProvider(
    phScope: CoroutineScope,
    private val analytics: AnalyticsTracker,
) : BaseFullscreenProvider<MaxRewardedAd>(phScope) {

    /**
     * Returns the launched Job at once. The coroutine inside stays suspended until one of the load
     * listener callbacks resumes it, so cancelling the Job abandons the wait.
     */
    override suspend fun loadFullscreenAdInternal(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener
    ): Job = scope.launch(Dispatchers.Main) {
        onLoadStart()
        loadingCallback.onLoadingStarted()
        Logger.d("$logTag Applovin start ad loading. AdUnitId=$adUnitId")
        // Only onAdLoaded and onAdLoadFailed resume this continuation, and only while it is
        // active. If neither fires, the job stays suspended until it is cancelled.
        suspendCancellableCoroutine { continuation ->
            MaxRewardedAd.getInstance(adUnitId).apply {
                // The listener is attached before loadAd is called, so the load result cannot
                // arrive before anything is listening for it.
                setListener(
                    createLoadListener(
                        activity,
                        this,
                        loadingCallback,
                        continuation
                    )
                )
                loadAd()
            }
        }
    }

    private fun createLoadListener(
        activity: Activity,
        rewardedAd: MaxRewardedAd,
        loadingCallback: FullscreenAdListener,
        continuation: CancellableContinuation<Unit>
    ): MaxRewardedAdListener = AdLoadListener(
        continuation,
        this,
        loadingCallback,
        activity,
        rewardedAd
    )

    /**
     * Handles only load outcomes. Every display-related callback is a no-op here, because
     * showAdInternal replaces this listener before showing.
     */
    private class AdLoadListener(
        private val continuation: CancellableContinuation<Unit>,
        private val provider: ApplovinRewardedProvider,
        private val loadingCallback: FullscreenAdListener,
        private val activity: Activity,
        private val rewardedAd: MaxRewardedAd
    ) : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            // A cancelled or already-resumed continuation must not be resumed as a success. The
            // SDK's result is discarded: the callback gets a failure and the stored ad is cleared,
            // even though an ad did load.
            if (!continuation.isActive) {
                Logger.w("${provider.logTag} onAdLoaded. Job not active. Return")
                loadingCallback.onLoadFailed(activity, AdResult.Failure("Loading scope isn't active"))
                provider.storeLoadedAd(null)
                return
            }
            Logger.d("${provider.logTag} Applovin rewardedAd loaded. AdUnitId=${ad.adUnitId}")
            // The revenue event takes its unit id from the ad that finished loading but its
            // revenue data from the ad passed to the revenue callback.
            rewardedAd.setRevenueListener { revenueAd -> recordRevenue(ad, provider, revenueAd) }
            // The ad is stored before onLoadSuccess and the resume, so it is already available
            // when either of those reacts.
            provider.storeLoadedAd(rewardedAd)
            loadingCallback.onLoadSuccess()
            continuation.resume(Unit)
        }

        override fun onAdLoadFailed(adUnit: String, error: MaxError) {
            if (!continuation.isActive) {
                Logger.d("${provider.logTag} onAdFailedToLoad. Job not active. Return")
                loadingCallback.onLoadFailed(
                    activity,
                    AdResult.Failure("Loading scope isn't active")
                )
                provider.storeLoadedAd(null)
                return
            }
            Logger.e("${provider.logTag} Applovin rewarded loading failed. Error - ${error.message}")
            // Any previously stored ad is cleared on failure. The coroutine is then resumed
            // normally, so the load job completes rather than staying suspended.
            provider.storeLoadedAd(null)
            loadingCallback.onLoadFailed(activity, AdResult.Failure(error.message))
            continuation.resume(Unit)
        }

        // Display, click and reward events are ignored while this load listener is attached.
        override fun onAdDisplayed(ad: MaxAd) {}

        override fun onAdHidden(ad: MaxAd) {}

        override fun onAdClicked(ad: MaxAd) {}

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {}

        companion object {
            private fun recordRevenue(
                ad: MaxAd,
                provider: ApplovinRewardedProvider,
                revenueAd: MaxAd
            ) {
                val adUnitId = ad.adUnitId
                val adRevenue = AdRevenueEvent.create(adUnitId, AdType.REWARDED, revenueAd)
                provider.analytics.trackRevenue(adRevenue)
            }
        }
    }

    /**
     * Builds the listener used while showing an ad. Each SDK display event is logged and passed on
     * to this request's callback or to the base-class notifiers.
     */
    private fun createShowListener(callback: FullscreenRequestCallback): MaxRewardedAdListener =
        object : MaxRewardedAdListener {
            override fun onAdHidden(ad: MaxAd) {
                Logger.d("$logTag Applovin onAdHidden")
                notifyAdHidden(callback)
            }

            override fun onAdClicked(ad: MaxAd) {
                Logger.d("$logTag Applovin onAdClicked")
                callback.onAdClicked()
            }

            override fun onAdLoadFailed(adUnit: String, error: MaxError) {}

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                Logger.d("$logTag Applovin onAdDisplayFailed. Error code=${error.code}")
                // The AppLovin error is converted through MaxErrorMapper before reaching the
                // callback.
                callback.onAdDisplayFailed(MaxErrorMapper.map(error))
            }


            override fun onAdDisplayed(ad: MaxAd) {
                Logger.d("$logTag Applovin onAdDisplayed")
                callback.onAdDisplayed()
                // One SDK display event is reported both as displayed and as an impression.
                callback.onAdImpression()
            }

            override fun onAdLoaded(ad: MaxAd) {}

            override fun onUserRewarded(
                ad: MaxAd,
                reward: MaxReward
            ) {
                Logger.d("$logTag Applovin onUserRewarded: $reward")
                // The reward goes to the base-class notifier rather than the request callback,
                // carrying the SDK reward's label and amount.
                notifyUserRewarded(FullscreenReward(reward.label, reward.amount))
            }
        }


    override fun showAdInternal(
        activity: Activity,
        rewardedAd: MaxRewardedAd,
        requestCallback: FullscreenRequestCallback
    ) {
        // Replacing the load listener routes show events to this request's callback; load
        // callbacks arriving on the new listener are ignored.
        rewardedAd.setListener(createShowListener(requestCallback))
        rewardedAd.showAd(activity)
    }
}
