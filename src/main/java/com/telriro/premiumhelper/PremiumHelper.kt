package com.telriro.premiumhelper

import android.app.Activity
import ads.AdShowCallback
import com.telriro.premiumhelper.performance.StartupPerformanceTracker
import config.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import logging.Logs
import util.AppEventObserver
import util.PHResult
import util.StartupTask
import util.onFailure
import util.onSuccess
import util.valueOrNull
import w1.x_2

open class PremiumHelper {

    /**
     * The three startup tasks run concurrently on IO; awaitAll fails as soon as any one of them
     * fails, so the later steps run only if all three succeed.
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

        Logs.tag("PhConsentManager").log("Configuration is ready")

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

        workScheduler.start()

        x_2.g(application).a("InitWorker")

        StartupTask(application).run()

        // postInit runs on the main thread.
        withContext(Dispatchers.Main) {
            postInitCoroutine()
        }

        // The observer is registered only when both the consent callback and ads are enabled, and
        // it forwards events only while the provider is APPLOVIN.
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

        // This runs after post-init, just before the helper is marked initialized.
        StartupPerformanceTracker.getInstance().onInitializationFinished()

        /** Mark as initialized */
        initializedState.value = true
    }

    private suspend inline fun initSdkSuspend(): Boolean {
        return sdkInitializer.initialize(application, configuration.isDebugMode())
    }

    private suspend inline fun totoLaunchCoroutine() {
        if (configuration.isTotoEnabled()) {
            totoConfigLoader.runWithCapping({
                totoConfigFetchCoroutine()
            }, {
                logger.info("Toto configuration skipped due to capping")
                StartupPerformanceTracker.getInstance().setTotoConfigCapped(true)
            })
        } else {
            StartupPerformanceTracker.getInstance().onTotoConfigSkipped("disabled")
        }
    }

    private suspend inline fun totoConfigFetchCoroutine() {
        StartupPerformanceTracker.getInstance().onTotoConfigFetchStarted()
        val fetchResult = totoFeature.getConfig()

        fetchResult
            .onSuccess {
                StartupPerformanceTracker.getInstance().onTotoConfigFetchFinished()
                totoConfigLoader.update()
                preferences().putLong("toto_get_config_timestamp", System.currentTimeMillis())
            }
            .onFailure {
                // The finish event is recorded on failure too, so the tracker never stays open;
                // the timestamp is stored only on success.
                StartupPerformanceTracker.getInstance().onTotoConfigFetchFinished()
            }
    }

    private suspend inline fun adsInitCoroutine() {
        StartupPerformanceTracker.getInstance().onAdsInitStarted()
        adsInitializer.initialize(application)
        StartupPerformanceTracker.getInstance().onAdsInitFinished()
    }

    private suspend inline fun adManagerTestAdsCoroutine() {
        // Test ads are enabled only when debug mode and the config flag are both true.
        adsManager.setTestAdsEnabled(configuration.isDebugMode() && configuration.appConfig().adManagerTestAds)
    }

    private suspend inline fun consentCheckCoroutine() : Boolean {
        StartupPerformanceTracker.getInstance().onConsentCheckStarted()
        val consentResult = loadConfig()
        // Both a failed load and an empty result count as no consents.
        val hasConsents = consentResult.valueOrNull()?.isNotEmpty() == true
        adsManager.onConsentResult(hasConsents)
        consentManager.onConsentLoaded()

        StartupPerformanceTracker.getInstance().onConsentCheckFinished()
        // The return value reports whether the load succeeded, not whether any consents were
        // found.
        val consentResultSuccess = consentResult is PHResult.Success
        return consentResultSuccess
    }

    private suspend fun postInitCoroutine() {
        postInit()
    }

    private inner class InterstitialShownCallback(private val helper: PremiumHelper, private val callback: AdShowCallback?) {
        fun onAdDismissed(it: Activity) {
            helper.logger.debug("Update interstitial capping time")
            helper.interstitialCapping().update()
            helper.adCounter.onAdShown()
            // A shared timestamp is stored only for GLOBAL capping, and the callback runs after
            // all capping state is updated.
            if (helper.configuration.get(Configuration.INTERSTITIAL_CAPPING_TYPE) == Configuration.CappingType.GLOBAL) {
                helper.preferences()
                    .putLong("interstitial_capping_timestamp", System.currentTimeMillis())
            }
            callback?.onFinished()
        }
    }

}
