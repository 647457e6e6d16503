package com.telriro.premiumhelper

import android.os.Bundle
import app.logging.EventLogger
import logging.Logger

/** The library's analytics: each event goes to the log and to the debug data store. */
class AnalyticsTracker(private val eventLogger: EventLogger) {

    fun logEvent(name: String, params: Bundle = Bundle()) {
        val details = params.keySet().sorted().joinToString { "$it=${params.get(it)}" }
        Logger.tag("Analytics").d("$name $details")
        eventLogger.logEvent(name, details)
    }

    fun onRateUsShown() = logEvent("rate_us_shown")

    fun onRateUsPositive() = logEvent("rate_us_positive")

    fun onRateUsEvent(params: Bundle) = logEvent("rate_us", params)
}
