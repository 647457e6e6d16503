/*
 * Turns app events into named entries with a flattened parameter string, and writes each one to
 * the Analytics log tag and to the event logger. Every public method ends in logEvent. The paywall
 * events share paywallParams for the paywall type, layout id and screen mode, then add their own
 * keys on top.
 */
package com.telriro.premiumhelper

import android.os.Bundle
import app.billing.PurchaseInfo
import app.logging.EventLogger
import logging.Logger
import pricing.PaywallType
import theme.ThemeMode

/** The library's analytics: each event goes to the log and to the debug data store. */
class AnalyticsTracker(private val eventLogger: EventLogger) {

    fun logEvent(name: String, params: Bundle = Bundle()) {
        // Keys are sorted so the same parameters always give the same string. For example, a
        // Bundle holding trigger=main and sku=a becomes "sku=a, trigger=main". An empty Bundle
        // gives an empty string.
        val details = params.keySet().sorted().joinToString { "$it=${params.get(it)}" }
        Logger.tag("Analytics").d("$name $details")
        eventLogger.logEvent(name, details)
    }

    fun onRateUsShown() = logEvent("rate_us_shown")

    fun onRateUsPositive() = logEvent("rate_us_positive")

    fun onRateUsEvent(params: Bundle) = logEvent("rate_us", params)

    fun onStartLikePro() = logEvent("start_like_pro")

    fun setLaunchSku(sku: String) = logEvent("launch_sku", Bundle().apply { putString("sku", sku) })

    fun setPurchaseAvailable(available: Boolean) =
        logEvent("purchase_available", Bundle().apply { putBoolean("available", available) })

    /**
     * The shared paywall keys are put first, then offer and trigger. The key names don't overlap,
     * so nothing is overwritten.
     */
    fun onOffersLoaded(firstOffer: String, trigger: String, paywallType: PaywallType, layoutId: String?, screenMode: ThemeMode) =
        logEvent("offers_loaded", paywallParams(paywallType, layoutId, screenMode).apply {
            putString("offer", firstOffer)
            putString("trigger", trigger)
        })

    fun onPurchaseStart(trigger: String, sku: String, paywallType: PaywallType, layoutId: String?, screenMode: ThemeMode) =
        logEvent("purchase_started", paywallParams(paywallType, layoutId, screenMode).apply {
            putString("sku", sku)
            putString("trigger", trigger)
        })

    fun onPurchaseSuccess(sku: String, purchase: PurchaseInfo?, orderId: String?, paywallType: PaywallType, layoutId: String?, screenMode: ThemeMode) =
        logEvent("purchase_success", paywallParams(paywallType, layoutId, screenMode).apply {
            putString("sku", sku)
            // When no PurchaseInfo is passed, sku_type is stored as null and appears in the
            // details as sku_type=null.
            putString("sku_type", purchase?.skuType)
            putString("order_id", orderId)
        })

    fun onPurchaseFailed(sku: String, responseCode: Int, error: String, paywallType: PaywallType, layoutId: String?, screenMode: ThemeMode) =
        logEvent("purchase_failed", paywallParams(paywallType, layoutId, screenMode).apply {
            putString("sku", sku)
            putInt("response_code", responseCode)
            putString("error", error)
        })

    /** A server-driven layout was loaded: its language, the time taken, the server and whether en.json stood in. */
    fun trackLoad(language: String, elapsedMs: Long, host: String, isFallback: Boolean) =
        logEvent("sdu_load", Bundle().apply {
            putString("language", language)
            putLong("time_ms", elapsedMs)
            putString("host", host)
            putBoolean("fallback", isFallback)
        })

    /**
     * The error is recorded through toString, which gives the exception class and message but no
     * stack trace.
     */
    fun trackError(error: Exception) = logEvent("sdu_error", Bundle().apply { putString("error", error.toString()) })

    private fun paywallParams(paywallType: PaywallType, layoutId: String?, screenMode: ThemeMode) = Bundle().apply {
        // The enum constant name is lowercased, so a constant named ABC_DEF would be sent as
        // abc_def.
        putString("paywall_type", paywallType.name.lowercase())
        putString("layout_id", layoutId)
        putString("screen_mode", screenMode.value)
    }
}
