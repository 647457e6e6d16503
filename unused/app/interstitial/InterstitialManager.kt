/*
 * Loads, gates and shows interstitial ads through a replaceable provider, on top of the shared
 * fullscreen manager. At construction, two process-lifecycle observers start tracking foreground
 * state and hot-start time, and each process start resets session capping. show() passes a chain
 * of checks in tryAcquireRequest before it hands the request to the provider. The caller's
 * callback is wrapped so this manager's hooks run first. Closing an ad updates the capping state;
 * for global capping it also stores the close time under the preference key that seeds that state.
 */
package app.interstitial

import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import ads.AdRequestCallback
import ads.AdResult
import ads.AdType
import com.telriro.premiumhelper.AnalyticsTracker
import com.telriro.premiumhelper.PreferencesStore
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.performance.AdPerformanceTracker
import config.AdConfiguration
import ads.fullscreen.FullscreenAdManager
import kotlinx.coroutines.CoroutineScope
import params.ConfigKeys
import reporting.AdEventReporter
import util.CappingState

class InterstitialManager(
    phScope: CoroutineScope,
    application: Application,
    configuration: AdConfiguration,
    preferences: PreferencesStore,
    analytics: AnalyticsTracker,
) : FullscreenAdManager<AdRequestCallback>(phScope, application, configuration, preferences, analytics),
    InterstitialAdHandler {
    private val logTag: String = "[InterstitialManager]"
    override val adTag: String
        get() = logTag
    override val adType: AdType
        get() = AdType.INTERSTITIAL

    companion object {
        /**
         * The configured value is converted to Long seconds for the capping state.
         */
        private fun getCappingSeconds(configuration: AdConfiguration): Long {
            return configuration.get(ConfigKeys.PH_INTERSTITIAL_CAPPING_SECONDS).toLong()
        }

        /**
         * The seconds are passed as a lambda, not as a value, so CappingState can read the setting
         * when it needs it. The stored timestamp defaults to 0 when nothing was saved.
         */
        private fun createCappingState(preferences: PreferencesStore, configuration: AdConfiguration): CappingState =
            CappingState.create(
                { getCappingSeconds(configuration) },
                preferences.getLong("interstitial_capping_timestamp", 0L),
                false
            )
    }

    /**
     * Null until the first onStart, then true between start and stop. tryAcquireRequest treats
     * anything but true as background.
     */
    private var isForeground: Boolean? = null
    /**
     * Null until a second process start, which lets the background-threshold check pass.
     */
    private var lastHotStartTime: Long? = null
    /**
     * Lazy, so preferences are read on first use (a capping check, a session reset or a close),
     * not during construction.
     */
    private val cappingState: CappingState by lazy {
        createCappingState(
            preferences,
            configuration
        )
    }

    private val providerFactory: AdProviderFactory = AdProviderFactory(phScope, analytics)

    /**
     * Built once here and replaced in onConfigurationReady, so every ad call goes to whichever
     * provider is current.
     */
    private var adProvider: InterstitialAdProvider<*> = providerFactory.createAdProvider(configuration)

    /**
     * Read from a fresh configuration snapshot on each call, so a blank ID is caught per request.
     */
    private fun getAdUnitId(): String {
        return getConfigurationSnapshot().getInterstitialAdUnitId()
    }

    /**
     * LifecycleRegistry.addObserver must run on the main thread, so this manager has to be
     * constructed there. A newly added observer is brought up to the current state, so if the app
     * is already started, onStart fires right away.
     */
    init {
        observeAppForeground()
        observeSessionStart()
    }

    fun observeAppForeground() {
        val observer = object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) { super.onCreate(owner) }
            override fun onDestroy(owner: LifecycleOwner) { super.onDestroy(owner) }
            override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }
            override fun onResume(owner: LifecycleOwner) { super.onResume(owner) }
            override fun onStart(owner: LifecycleOwner) {
                val lastForegroundState = isForeground
                isForeground = true
                // Only a start that follows an earlier one counts as a hot start
                if (lastForegroundState != null) {
                    lastHotStartTime = System.currentTimeMillis()
                    eu.a.a.a("$adTag lastHotStartTime = $lastHotStartTime")
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                isForeground = false
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    fun observeSessionStart() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
            }

            // The capping type is re-read on every process start. An invalid remote value falls
            // back to the key's default, as in AdProviderFactory.
            override fun onStart(owner: LifecycleOwner) {
                val cappingTypeParam = ConfigKeys.PH_INTERSTITIAL_CAPPING_TYPE
                val value = configuration.getRemoteValue(configuration, cappingTypeParam.key, cappingTypeParam.defaultValue) as String
                val cappingType = try {
                    AdConfiguration.CappingType.valueOf(value.uppercase())
                } catch (e: IllegalArgumentException) {
                    eu.a.a.c("Invalid remote value for for '${cappingTypeParam.key::class.java.simpleName}': $value. Returning key's default value.")
                    AdConfiguration.CappingType.valueOf((cappingTypeParam.defaultValue as String).uppercase())
                }

                when (cappingType) {
                    // Session capping is cleared on each start unless preferences keep it. Other
                    // capping types leave the state alone here.
                    AdConfiguration.CappingType.SESSION -> if (!preferences.isCappingKept()) {
                        cappingState.reset()
                    }

                    else -> Unit
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
            }
        })
    }

    /**
     * Delegates the wait and its timeout to the current provider.
     */
    suspend fun waitForLoad(timeoutMs: Long) = adProvider.waitForFullscreenAd(timeoutMs)

    fun wrapCallback(
        activity: Activity,
        callback: AdRequestCallback,
    ): AdRequestCallback {
        // The wrapper keeps the caller's ignoreCapping and timeout. Each event runs this manager's
        // hook before the caller's callback, so capping and reporting are updated first.
        return object : AdRequestCallback(callback.ignoreCapping, callback.timeout) {
            override fun onClicked() {
                onAdClicked()
                callback.onClicked()
            }

            override fun onClosed() {
                onAdClosed()
                callback.onClosed()
            }

            override fun onError(error: AdResult) {
                onShowError(activity, error)
                callback.onError(error)
            }

            override fun onImpression() {
                onAdImpression()
                callback.onImpression()
            }

            override fun onShown() {
                onShowStarted()
                callback.onShown()
            }
        }
    }

    /**
     * Elapsed milliseconds since lastLoadingStartTime are recorded for both success and failure.
     */
    override fun onLoadResult(isSuccess: Boolean) {
        val time = System.currentTimeMillis() - lastLoadingStartTime
        eu.a.a.a("$adTag onLoadingFinished:time=$time")
        AdPerformanceTracker.getInstance().setInterstitialLoadTime(time)
    }

    override fun onShowStarted() {
        super.onShowStarted()
        AdEventReporter.onInterstitialShown(PremiumHelper.getInstance().getApplication())
    }

    override fun onLoadingStarted() {
        super.onLoadingStarted()
        AdPerformanceTracker.getInstance().onInterstitialLoadingStarted()
    }

    /**
     * A quiet pre-check that fires no callbacks. Unlike tryAcquireRequest, it skips the
     * allowed-type, foreground and threshold checks and always applies capping.
     */
    override fun canShow(): Boolean {
        if (preferences.isPremium()) {
            return false
        }
        if (!isLoaded()) {
            return false
        }
        if (!cappingState.isPassed()) {
            return false
        }
        return true
    }

    override fun onLoadSuccess() {
        super.onLoadSuccess()
        AdEventReporter.onInterstitialLoaded(PremiumHelper.getInstance().getApplication())
    }

    override fun isLoaded(): Boolean = adProvider.isAdLoaded()

    override fun show(
        activity: Activity,
        requestCallback: AdRequestCallback,
    ) {
        eu.a.a.a("$adTag showInterstitialAd")
        // On rejection, tryAcquireRequest has already sent the error to the callback.
        if (!tryAcquireRequest(requestCallback)) {
            return
        }
        val adUnitId = getAdUnitId()
        // This runs only after every acquire check has passed, so a blank ID is reported through
        // onError.
        if (adUnitId.isBlank()) {
            AdResult.MissingAdUnit.report(adTag, adType)
            requestCallback.onError(AdResult.MissingAdUnit)
            return
        }
        val callback = wrapCallback(activity, requestCallback)
        adProvider.showFullscreenAd(activity, adUnitId, this, callback)
    }

    /**
     * The checks run in order. The first one that fails sends its AdResult to the callback and
     * returns false. The base check runs only when all of them pass.
     */
    override fun tryAcquireRequest(requestCallback: AdRequestCallback): Boolean {
        if (!configuration.isAdTypeAllowed(AdType.INTERSTITIAL)) {
            eu.a.a.q("$adTag Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            requestCallback.onError(AdResult.ForbiddenByConfig)
            return false
        }
        // When fraud prevention is on, a request made with no ad loaded is refused.
        if (configuration.get(ConfigKeys.PH_PREVENT_AD_FRAUD) && !isLoaded()) { // AD Fraud
            eu.a.a.q("$adTag Ad forbidden by AD Fraud")
            requestCallback.onError(AdResult.AdFraud)
            return false
        }
        // ignoreCapping skips only the time capping; every other check still applies.
        if (!requestCallback.ignoreCapping) {
            if (!cappingState.isPassed()) {
                val timeLeft = cappingState.getRemainingTime()
                eu.a.a.q("$adTag Skip Ad. Capping time not passed. Remaining time=$timeLeft")
                requestCallback.onError(AdResult.CappingNotPassed)
                return false
            }
        }
        // Null (no start seen yet) counts as background.
        if (isForeground != true) {
            eu.a.a.q("$adTag Skip Ad. App is in background")
            requestCallback.onError(AdResult.InBackground)
            return false
        }
        val threshold = configuration.get(ConfigKeys.PH_BACKGROUND_INTERSTITIAL_THRESHOLD)
        // With no hot start yet, elapsed is Long.MAX_VALUE and the check passes. Example:
        // threshold 3000 and a hot start 2000 ms ago gives 2000 ≤ 3000, so the request is
        // rejected. At exactly 3000 ms it is still rejected.
        val elapsed = lastHotStartTime?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE
        if (elapsed <= threshold) {
            eu.a.a.q("$adTag Skip Ad. Background threshold time not passed")
            requestCallback.onError(AdResult.BackgroundThresholdNotPassed)
            return false
        }
        return super.tryAcquireRequest(requestCallback)
    }

    /**
     * Has the same type and ad-unit guards as show, but returns silently because there is no
     * callback to notify.
     */
    override suspend fun loadAd(activity: Activity) {
        if (!configuration.isAdTypeAllowed(AdType.INTERSTITIAL)) {
            eu.a.a.q("$adTag Ad forbidden by app configuration param PH_ALLOWED_AD_TYPES")
            return
        }
        val adUnitId = getAdUnitId()
        if (adUnitId.isBlank()) {
            AdResult.MissingAdUnit.report(adTag, adType)
            return
        }
        adProvider.loadFullscreenAd(activity, adUnitId, this)
    }

    /**
     * Base close handling runs first, then the capping timer restarts.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        cappingState.update()

        val cappingTypeParam = ConfigKeys.PH_INTERSTITIAL_CAPPING_TYPE
        val value = configuration.getRemoteValue(configuration, cappingTypeParam.key, cappingTypeParam.defaultValue) as String
        val cappingType = try {
            AdConfiguration.CappingType.valueOf(value.uppercase())
        } catch (e: IllegalArgumentException) {
            eu.a.a.c("Invalid remote value for for '${cappingTypeParam.key::class.java.simpleName}': $value. Returning key's default value.")
            AdConfiguration.CappingType.valueOf((cappingTypeParam.defaultValue as String).uppercase())
        }

        when (cappingType) {
            // Only GLOBAL persists the close time, under the key createCappingState reads. SESSION
            // relies on the reset done at process start.
            AdConfiguration.CappingType.GLOBAL -> preferences.putLong("interstitial_capping_timestamp", System.currentTimeMillis())
            else -> Unit
        }
    }

    override fun onConfigurationReady() {
        // The provider is rebuilt from the current remote setting before the base handler runs. An
        // ad loaded by the old provider is dropped with it, and isLoaded now asks the new one.
        adProvider = providerFactory.createAdProvider(configuration)
        super.onConfigurationReady()
    }


    override fun onAdImpression() {
        super.onAdImpression()
        // The impression is reported after the base class has handled it.
        AdEventReporter.onInterstitialImpression(PremiumHelper.getInstance().getApplication())
    }
}
