/*
 * Keeps one shared timer for offers loading. start stamps the time, setType labels the load, and
 * stop reports the elapsed milliseconds with that label as offers_loading. Because the instance is
 * shared, overlapping loads overwrite each other's start time and type.
 */
package com.telriro.premiumhelper.performance

import android.os.Bundle
import com.telriro.premiumhelper.PremiumHelper

/** Times one offers load and reports it as an analytics event. */
class PerformanceTracker private constructor() {
    private var startedAt = 0L
    private var type = ""

    fun start() {
        startedAt = System.currentTimeMillis()
    }

    fun setType(type: String) {
        this.type = type
    }

    fun stop() {
        val params = Bundle().apply {
            putString("type", type)
            putLong("duration_ms", System.currentTimeMillis() - startedAt)
        }
        PremiumHelper.getInstance().analytics.logEvent("offers_loading", params)
    }

    companion object {
        private val instance = PerformanceTracker()

        fun getInstance() = instance
    }
}
