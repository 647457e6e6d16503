/*
 * Loads and shows AdMob rewarded ads on top of a generic fullscreen provider base class. Loading
 * runs in a coroutine on the main dispatcher: it calls resetAd, notifies the listener, then
 * suspends until an AdMob load callback calls setAd and resumes it. A loaded ad also reports paid
 * events to the analytics tracker. Showing routes AdMob fullscreen events to the request callback
 * and emits a reward when the user earns one.
 */
package admob

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.telriro.premiumhelper.AnalyticsTracker
import config.AdConfiguration
import fullscreen.BaseFullscreenProvider
import fullscreen.FullscreenRequestCallback
import fullscreen.FullscreenReward
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import ads.fullscreen.FullscreenAdListener
import log.Logger
import model.AdResult
import model.AdType
import model.PaidEvent
import kotlin.coroutines.resume

class AdMobRewardedProvider(
    phScope: CoroutineScope,
    private val configuration: AdConfiguration,
    private val analytics: AnalyticsTracker
) : BaseFullscreenProvider<RewardedAd>(phScope) {

    override suspend fun loadFullscreenAdInternal(
        activity: Activity,
        adUnitId: String,
        loadingCallback: FullscreenAdListener
    ): Job {
        // The returned Job completes only after one of the load callbacks resumes the
        // continuation, so callers can cancel or join the whole load.
        return scope.launch(Dispatchers.Main) {
            // resetAd runs before onLoadingStarted, so it takes effect before the new request is
            // sent.
            resetAd()

            loadingCallback.onLoadingStarted()
            Logger.d("$logTag AdMob start ad loading. AdUnitId=$adUnitId")

            // Suspends until the load callback resumes the continuation.
            suspendCancellableCoroutine<Unit> { continuation ->
                val adRequest = AdRequest.Builder().build()

                RewardedAd.load(activity, adUnitId, adRequest, newLoadCallback(
                    activity, adUnitId, loadingCallback, continuation)
                )
            }
        }
    }

    private fun newLoadCallback (activity: Activity, adUnitId: String, loadingCallback: FullscreenAdListener, continuation: CancellableContinuation<Unit>): RewardedAdLoadCallback {
        return object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {

                // If the loading job was cancelled before AdMob answered, the continuation is no
                // longer active. The ad is then dropped with setAd(null), the listener gets a
                // failure instead of success, and resume is skipped.
                if (!continuation.isActive) {
                    Logger.w("$logTag onAdLoaded. Job not active. Return")
                    loadingCallback.onLoadFailed(activity, AdResult.Failure("Loading scope isn't active"))
                    setAd(null)
                    return
                }

                Logger.d("$logTag AdMob rewardedAd loaded. AdUnitId=${ad.adUnitId}")
                // Revenue events are tagged with the adUnitId passed to load and the mediation
                // adapter class name from the ad's response info.
                ad.setOnPaidEventListener { value ->
                    val adMobAdapter = ad.responseInfo.mediationAdapterClassName
                    val event = PaidEvent.create(adUnitId, AdType.REWARDED, value, adMobAdapter)
                    analytics.track(event)
                }
                setAd(ad)
                loadingCallback.onLoadSuccess()
                // Resuming last means the Job finishes only after the ad is stored and the
                // listener is told.
                continuation.resume(Unit)
            }


            override fun onAdFailedToLoad(error: LoadAdError) {
                // Uses the same cancellation guard as onAdLoaded.
                if (!continuation.isActive) {
                    Logger.d("$logTag onAdFailedToLoad. Job not active. Return")
                    loadingCallback.onLoadFailed(activity, AdResult.Failure("Loading scope isn't active"))
                    setAd(null)
                    return
                }

                Logger.e("$logTag AdMob rewardedAd loading failed. Error - ${error.message}")
                setAd(null)
                loadingCallback.onLoadFailed(activity, AdResult.Failure(error.message))
                // A load failure still resumes normally, so the Job ends without an exception and
                // the failure is reported only through the listener.
                continuation.resume(Unit)
            }
        }
    }

    override fun showAd(activity: Activity, rewardedAd: RewardedAd, requestCallback: FullscreenRequestCallback) {
        // The callback is assigned before show is called, so every fullscreen event from this
        // display reaches requestCallback.
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Logger.d("$logTag AdMob onAdClicked")
                requestCallback.onAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                Logger.d("$logTag AdMob onAdDismissedFullScreenContent")
                // Dismissal goes through the base class's dismissed method rather than directly to
                // requestCallback.
                dismissed(requestCallback)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Logger.d("$logTag AdMob onAdFailedToShowFullScreenContent. Error code=${error.code}")
                requestCallback.onShowFailed(mapper.AdErrorMapper.toAdResult(error))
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

        // The lambda runs when the user earns the reward. Its type and amount are copied into a
        // FullscreenReward and passed to emitReward.
        rewardedAd.show(activity) { rewardItem ->
            Logger.d("$logTag AdMob onUserEarnedReward")

            emitReward(FullscreenReward(rewardItem.type, rewardItem.amount))
        }
    }
}
