package com.telriro.premiumhelper

import config.ConfigKeys
import config.Configuration
import java.util.concurrent.TimeUnit

/** Library state the paywalls keep across starts. */
class RuntimeConfiguration(private val preferences: PreferencesStore) {
    /** When the one-time offer's countdown started; 0 while it has not. */
    var countdownStartTimestampMs: Long
        get() = preferences.getLong("one_time_offer_countdown_start", 0L)
        set(value) = preferences.putLong("one_time_offer_countdown_start", value)
}

/** The one-time offer: open while its sku is configured, until one day after its countdown starts. */
class OneTimeOffer(private val configuration: Configuration, private val runtimeConfiguration: RuntimeConfiguration) {
    fun isAvailable(): Boolean {
        val start = runtimeConfiguration.countdownStartTimestampMs
        // An empty sku closes the offer. Otherwise it stays open while the countdown has not
        // started, or for under a day after it started. Started at T, it closes at T + 86,400,000
        // ms.
        return configuration[ConfigKeys.PH_ONE_TIME_OFFER_SKU].isNotEmpty() &&
            (start == 0L || System.currentTimeMillis() < start + TimeUnit.DAYS.toMillis(1))
    }

    /** Starts the countdown the first time the offer is shown; later calls keep that start. */
    fun ensureCountdownStarted() {
        // 0 means the countdown never started, so the start time is written only once.
        if (runtimeConfiguration.countdownStartTimestampMs == 0L) {
            runtimeConfiguration.countdownStartTimestampMs = System.currentTimeMillis()
        }
    }
}

/**
 * Relaunch bookkeeping, kept in the library's preferences.
 */
class SessionManager(private val preferences: PreferencesStore) {
    /** Counts a relaunch paywall the user has left; the rate dialog starts its count from it. */
    fun markRelaunch() = preferences.incrementRelaunchCount()
}

/**
 * Onboarding bookkeeping. Each mark overwrites the earlier timestamp.
 */
class OnboardingManager(private val preferences: PreferencesStore) {
    /** Records that the user has passed the start-like-pro step of the onboarding. */
    fun markStartLikePro() = preferences.putLong("start_like_pro_passed_timestamp", System.currentTimeMillis())
}
