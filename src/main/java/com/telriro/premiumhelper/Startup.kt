package com.telriro.premiumhelper

import android.app.Application
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.work.WorkManager

/** Starts the analytics session; no analytics SDK is part of this build, so events stay local. */
class SdkInitializer(private val analytics: AnalyticsTracker) {
    fun initialize(application: Application, debugMode: Boolean): Boolean {
        analytics.logEvent("sdk_initialized", Bundle().apply {
            putString("package", application.packageName)
            putBoolean("debug", debugMode)
        })
        // Always true; nothing here can fail.
        return true
    }
}

/** Makes the library's WorkManager ready; it is initialized on demand. */
class WorkScheduler(private val application: Application) {
    /**
     * WorkManager.initialize throws IllegalStateException if WorkManager is already initialized.
     * That includes initialization by its default initializer, so this may run at most once per
     * process.
     */
    fun start() = WorkManager.initialize(application, androidx.work.Configuration.Builder().build())
}

/**
 * Reads the consent that a consent platform stored as IAB TCF purpose consents
 * ("IABTCF_PurposeConsents", one 0 or 1 per purpose) in the default preferences.
 */
class PhConsentManager(private val application: Application, private val analytics: AnalyticsTracker) {

    /** The numbers of the purposes consented to. */
    @Suppress("DEPRECATION")
    fun readConsents(): List<Int> {
        val purposes = PreferenceManager.getDefaultSharedPreferences(application).getString("IABTCF_PurposeConsents", null)
        // Purposes are numbered from 1. For example, "0101" gives [2, 4]; a missing string gives
        // an empty list.
        return purposes.orEmpty().withIndex().filter { it.value == '1' }.map { it.index + 1 }
    }

    fun onConsentLoaded() {
        // The purpose numbers are joined as "2, 4".
        analytics.logEvent("consent_loaded", Bundle().apply { putString("purposes", readConsents().joinToString()) })
    }
}
