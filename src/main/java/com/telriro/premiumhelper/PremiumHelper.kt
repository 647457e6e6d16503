/*
 * Holds the library's single instance and runs its startup. initialize builds the instance,
 * publishes it and launches initializationCoroutine in the library's own background scope. Startup
 * runs in stages: SDK setup, Toto config loading and ads setup run in parallel on IO; once ads
 * report ready, test-ads mode and consent run in parallel; then work scheduling, the startup task
 * and the debug overlay follow in order, and initializedState becomes true last. Most helpers
 * share one PreferencesStore, and the interstitial capping timestamp is kept there.
 */
package com.telriro.premiumhelper

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import ads.AdShowCallback
import androidx.work.WorkManager
import app.billing.BillingClientLifecycle
import app.billing.ProductResult
import app.logging.DebugLogStore
import app.logging.DebugOverlayManager
import com.telriro.premiumhelper.ads.AdCounter
import com.telriro.premiumhelper.ads.AdsInitializer
import com.telriro.premiumhelper.ads.AdsManager
import com.telriro.premiumhelper.performance.StartupPerformanceTracker
import com.telriro.premiumhelper.toto.TotoConfigLoader
import com.telriro.premiumhelper.toto.TotoFeature
import config.ConfigKeys
import config.Configuration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layout.LayoutManager
import logging.Logger
import midenex.loading.LocalizedUrlResolver
import midenex.loading.MideNexUiLoaderProvider
import util.AppEventObserver
import util.CappingState
import util.PHResult
import util.StartupTask
import util.onFailure
import util.onSuccess
import util.valueOrNull

/**
 * The library's entry point: the app calls initialize once from its Application, and every part
 * reaches the library's state through getInstance().
 */
open class PremiumHelper private constructor(val application: Application, val configuration: Configuration) {

    /**
     * Shared by billing, ads, the ad counter, runtime config, sessions, onboarding, support and
     * the Toto loader, so their stored values live in one store.
     */
    val preferences = PreferencesStore(application)
    val debugData = DebugLogStore()
    val analytics = AnalyticsTracker(debugData)
    val logger = Logger
    val billingClientLifecycle = BillingClientLifecycle(application, preferences)
    val adsManager = AdsManager(configuration, preferences, debugData)
    val adCounter = AdCounter(preferences)
    /**
     * Stays false until the last step of initializationCoroutine; if any startup stage throws, it
     * never turns true.
     */
    val initializedState = MutableStateFlow(false)
    val userProperties = UserProperties(analytics)
    val runtimeConfiguration = RuntimeConfiguration(preferences)
    val oneTimeOffer = OneTimeOffer(configuration, runtimeConfiguration)
    val sessionManager = SessionManager(preferences)
    val onboardingManager = OnboardingManager(preferences)

    /** Whether the app runs the library's onboarding; closing start-like-pro then opens the main activity. */
    val isOnboardingEnabled: Boolean get() = configuration[ConfigKeys.PH_ONBOARDING_ENABLED]

    /**
     * The server-driven paywall's layout from the paywall URL: the file of the device's language,
     * else en.json; without a network only the cached files are read. None while the app configures
     * no paywall URL.
     */
    val layoutManager: LayoutManager? by lazy {
        // A blank URL makes the lazy value null, and that null is cached, so the URL is not
        // checked again during the process.
        if (configuration[ConfigKeys.PH_PAYWALL_URL].isBlank()) return@lazy null
        val urls = LocalizedUrlResolver(configuration).resolveUrls(application)
        LayoutManager(
            MideNexUiLoaderProvider.createLoader(application, urls.localizedUrl, urls.fallbackUrl, analytics,
                cachedOnly = { application.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null })
        )
    }

    /**
     * The handler logs an exception that escapes the initialization launch; SupervisorJob keeps
     * that failure from cancelling the scope, which the debug overlay also uses.
     */
    private val phScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> Logger.e(e, "Initialization failed") }
    )
    private val sdkInitializer = SdkInitializer(analytics)
    private val totoFeature = TotoFeature(configuration, debugData)
    private val totoConfigLoader = TotoConfigLoader(configuration, preferences)
    private val adsInitializer = AdsInitializer(adsManager)
    private val workScheduler = WorkScheduler(application)
    private val consentManager = PhConsentManager(application, analytics)
    /**
     * Built on first use. The interval is read through a lambda on each check, but the starting
     * timestamp is read once from preferences, 0L when none is stored.
     */
    private val interstitialCappingState by lazy {
        CappingState.create(
            { configuration[ConfigKeys.PH_INTERSTITIAL_CAPPING_SECONDS].toLong() },
            preferences.getLong("interstitial_capping_timestamp", 0L)
        )
    }
    private var appEventObserver: AppEventObserver? = null

    fun isDebugMode() = configuration.isDebugMode()

    /** The contrast checker is a development aid, on in debug mode only. */
    fun isContrastCheckerEnabled() = isDebugMode()

    /** The debug overlay, started with the library; the host app toggles it with updateOverlayVisibility(). */
    val debugOverlayManager = DebugOverlayManager(debugData)

    /**
     * Called right before the app sends the user to another app on purpose (e.g. a share chooser):
     * the interstitial capping starts over, so the return to the app shows no ad within the interval.
     */
    fun ignoreNextAppStart() = interstitialCapping().update()

    suspend fun loadProduct(sku: String): PHResult<ProductResult> = billingClientLifecycle.loadProduct(sku)

    fun startPurchase(activity: Activity, offer: ProductResult) = billingClientLifecycle.startPurchase(activity, offer)

    /**
     * Returns the one lazily built instance, so ignoreNextAppStart and InterstitialShownCallback
     * update the same capping state.
     */
    fun interstitialCapping() = interstitialCappingState

    /**
     * Each call returns a new object; no state is kept between calls.
     */
    fun storeRating() = StoreRating()

    fun support() = Support(preferences)

    private fun isConsentCallbackEnabled() = configuration[ConfigKeys.PH_CONSENT_REQUEST_ENABLED]

    /** Keeps the observer, which forwards consent changes to AppLovin, for the process's life. */
    private fun setupApplovin(observer: AppEventObserver) {
        appEventObserver = observer
    }

    /**
     * Any exception from reading consents becomes a Failure, so the consent stage goes on and
     * treats it as having no consents.
     */
    private fun loadConsents(): PHResult<List<Int>> =
        try {
            PHResult.Success(consentManager.readConsents())
        } catch (e: Exception) {
            PHResult.Failure(e)
        }

    /**
     * Runs on the main thread through postInitCoroutine, after workers and the startup task, and
     * hands phScope to the overlay.
     */
    private fun postInit() {
        analytics.logEvent("ph_initialized")
        debugOverlayManager.initialize(application, phScope)
    }

    /**
     * The async blocks are children of the launching coroutine's scope, so one failure cancels its
     * siblings and the rest of this method.
     */
    private suspend fun initializationCoroutine(scope: CoroutineScope) {
        val asyncInit = scope.async(Dispatchers.IO) {
            initSdkSuspend()
        }

        val asyncLoadConfig = scope.async(Dispatchers.IO) {
            totoLaunchCoroutine()
        }

        val asyncInitAds = scope.async(Dispatchers.IO) {
            adsInitCoroutine()
        }

        /** Wait for initialization to complete */
        awaitAll(asyncInit, asyncLoadConfig, asyncInitAds)

        Logger.tag("PhConsentManager").d("Configuration is ready")

        /** Wait for ads initialization to complete */
        adsManager.awaitInitialization()

        /** Update ad test mode and ad consent */
        awaitAll(
            /** Update ad test mode */
            scope.async(Dispatchers.IO) {
                adManagerTestAdsCoroutine()
            },
            /** Update ad consent */
            scope.async(Dispatchers.IO) {
                consentCheckCoroutine()
            })

        // Runs only after the consent stage, so scheduled work starts with the consent result
        // already applied.
        workScheduler.start()

        WorkManager.getInstance(application).cancelUniqueWork("InitWorker")

        StartupTask(application).run()

        withContext(Dispatchers.Main) {
            postInitCoroutine()
        }

        // The observer is created only when consent requests and ads are both enabled; the
        // provider is checked on each event, so providers other than AppLovin ignore events.
        if (isConsentCallbackEnabled() && adsManager.isEnabled()) {
            AppEventObserver(application).apply {
                setListener(object : AppEventObserver.Listener {
                    override fun onEvent() {
                        if (adsManager.adsProvider() == Configuration.AdsProvider.APPLOVIN) {
                            adsManager.onApplovinEvent()
                        }
                    }
                })

                setupApplovin(this)
            }
        }

        StartupPerformanceTracker.getInstance().onInitializationFinished()

        /** Mark as initialized */
        initializedState.value = true
    }

    /**
     * The returned Boolean is not read by the async that calls this.
     */
    private suspend inline fun initSdkSuspend(): Boolean {
        return sdkInitializer.initialize(application, configuration.isDebugMode())
    }

    private suspend inline fun totoLaunchCoroutine() {
        // When Toto is on, runWithCapping runs either the fetch block or the skip block, which
        // only logs and marks the tracker as capped.
        if (configuration.isTotoEnabled()) {
            totoConfigLoader.runWithCapping({
                totoConfigFetchCoroutine()
            }, {
                logger.i("Toto configuration skipped due to capping")
                StartupPerformanceTracker.getInstance().setTotoConfigCapped(true)
            })
        } else {
            StartupPerformanceTracker.getInstance().onTotoConfigSkipped("disabled")
        }
    }

    private suspend inline fun totoConfigFetchCoroutine() {
        StartupPerformanceTracker.getInstance().onTotoConfigFetchStarted()
        // Only a successful fetch updates the loader and stores toto_get_config_timestamp; a
        // failure only closes the tracker's fetch timing.
        totoFeature.getConfig()
            .onSuccess {
                StartupPerformanceTracker.getInstance().onTotoConfigFetchFinished()
                totoConfigLoader.update()
                preferences.putLong("toto_get_config_timestamp", System.currentTimeMillis())
            }
            .onFailure {
                StartupPerformanceTracker.getInstance().onTotoConfigFetchFinished()
            }
    }

    private suspend inline fun adsInitCoroutine() {
        StartupPerformanceTracker.getInstance().onAdsInitStarted()
        adsInitializer.initialize(application)
        StartupPerformanceTracker.getInstance().onAdsInitFinished()
    }

    private suspend inline fun adManagerTestAdsCoroutine() {
        // True only when debug mode and the app's test-ads flag are both set; for example, debug
        // mode with the flag false gives false.
        adsManager.setTestAdsEnabled(configuration.isDebugMode() && configuration.appConfig.adManagerTestAds)
    }

    private suspend inline fun consentCheckCoroutine() : Boolean {
        StartupPerformanceTracker.getInstance().onConsentCheckStarted()
        val consentResult = loadConsents()
        // A Failure or an empty list gives false; for example, Success(listOf(1)) gives true.
        val hasConsents = consentResult.valueOrNull()?.isNotEmpty() == true
        adsManager.onConsentResult(hasConsents)
        consentManager.onConsentLoaded()

        StartupPerformanceTracker.getInstance().onConsentCheckFinished()
        // Reports whether reading worked, not whether consents exist: Success(emptyList()) returns
        // true even though hasConsents is false.
        return consentResult is PHResult.Success
    }

    private suspend fun postInitCoroutine() {
        postInit()
    }

    /**
     * On dismissal this restarts the capping interval, counts the ad and then notifies the
     * caller's callback, if any.
     */
    private inner class InterstitialShownCallback(private val helper: PremiumHelper, private val callback: AdShowCallback?) {
        fun onAdDismissed(activity: Activity) {
            helper.logger.d("Update interstitial capping time")
            helper.interstitialCapping().update()
            helper.adCounter.onAdShown()
            // With GLOBAL capping, the time is also written to the key that the capping state
            // reads its starting timestamp from when it is created.
            if (helper.configuration.get(ConfigKeys.PH_INTERSTITIAL_CAPPING_TYPE) == Configuration.CappingType.GLOBAL) {
                helper.preferences
                    .putLong("interstitial_capping_timestamp", System.currentTimeMillis())
            }
            callback?.onFinished()
        }
    }

    companion object {
        /**
         * Volatile makes the instance written by initialize visible to getInstance on other
         * threads.
         */
        @Volatile
        private var instance: PremiumHelper? = null

        /**
         * Throws IllegalStateException if called before initialize.
         */
        fun getInstance(): PremiumHelper = checkNotNull(instance) { "PremiumHelper.initialize has not been called" }

        /** Creates the library for this application and starts it in the library's own scope. */
        fun initialize(application: Application, configuration: Configuration) {
            // Reset before the new instance is built, so the timings cover only this startup.
            StartupPerformanceTracker.reset()
            val helper = PremiumHelper(application, configuration)
            // Published before startup is launched, so getInstance works during initialization
            // while initializedState is still false.
            instance = helper
            helper.phScope.launch { helper.initializationCoroutine(this) }
        }
    }
}
