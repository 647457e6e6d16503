package com.telriro.premiumhelper.ads

import android.app.Application
import android.graphics.Color
import app.logging.EventLogger
import com.telriro.premiumhelper.PreferencesStore
import config.ConfigKeys
import config.Configuration
import kotlinx.coroutines.CompletableDeferred

/**
 * The ads state that the library's start sets. The ad SDKs themselves are not part of this build
 * (ad services are not rebuilt): initialization, test mode and consent are recorded here and
 * reported as ad events.
 */
class AdsManager(
    private val configuration: Configuration,
    private val preferences: PreferencesStore,
    private val eventLogger: EventLogger,
) {
    /**
     * Completes once; later completions have no effect.
     */
    private val initialized = CompletableDeferred<Unit>()

    fun onInitialized() {
        eventLogger.logAds("Ads initialized: ${adsProvider()}", Color.GREEN)
        // A repeated call logs again, but awaiting callers were already released on the first
        // call.
        initialized.complete(Unit)
    }

    /**
     * Suspends until onInitialized() runs, with no timeout.
     */
    suspend fun awaitInitialization() = initialized.await()

    fun setTestAdsEnabled(enabled: Boolean) {
        eventLogger.logAds("Test ads: $enabled", Color.GRAY)
    }

    fun onConsentResult(hasConsents: Boolean) {
        eventLogger.logAds("Consent for ads: $hasConsents", if (hasConsents) Color.GREEN else Color.RED)
    }

    /** Premium users see no ads. */
    fun isEnabled(): Boolean = !preferences.isPremium()

    /**
     * The provider is read from the configuration on each call.
     */
    fun adsProvider(): Configuration.AdsProvider = configuration[ConfigKeys.PH_ADS_PROVIDER]

    fun onApplovinEvent() {
        eventLogger.logAds("Consent change sent to AppLovin", Color.BLUE)
    }
}

/** Starts the configured ad provider; with no ad SDK in this build, it marks ads initialized. */
class AdsInitializer(private val adsManager: AdsManager) {
    fun initialize(application: Application) {
        adsManager.onInitialized()
    }
}

/** Counts the ads shown. */
class AdCounter(private val preferences: PreferencesStore) {
    /**
     * Reads and then writes the stored count. The count starts from 0 when it is absent.
     */
    fun onAdShown() = preferences.putLong("ads_shown_count", preferences.getLong("ads_shown_count", 0L) + 1)
}
