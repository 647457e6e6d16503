/*
 * Collects the durations of the startup steps (toto config fetch, ads init and consent check) and
 * the toto flags in a Bundle. At the end it reports them as startup_performance, together with the
 * total time since the tracker was created. The tracker is a lazily created singleton; reset drops
 * it, so the next getInstance starts a fresh timer.
 */
package com.telriro.premiumhelper.performance

import android.os.Bundle
import com.telriro.premiumhelper.PremiumHelper

/** Times the library's start steps and reports them as one analytics event when start ends. */
class StartupPerformanceTracker private constructor() {
    private val startedAt = System.currentTimeMillis()
    private val marks = Bundle()
    private val begun = mutableMapOf<String, Long>()

    private fun begin(step: String) = synchronized(this) { begun[step] = System.currentTimeMillis() }

    private fun end(step: String) = synchronized(this) {
        // A step is recorded only when end follows begin, and removing the start stamp means a
        // repeated end adds nothing. For example, ending step toto writes the key toto_ms.
        begun.remove(step)?.let { marks.putLong("${step}_ms", System.currentTimeMillis() - it) }
    }

    fun onTotoConfigFetchStarted() = begin("toto")
    fun onTotoConfigFetchFinished() = end("toto")
    fun setTotoConfigCapped(capped: Boolean) = synchronized(this) { marks.putBoolean("toto_capped", capped) }
    fun onTotoConfigSkipped(reason: String) = synchronized(this) { marks.putString("toto_skipped", reason) }
    fun onAdsInitStarted() = begin("ads")
    fun onAdsInitFinished() = end("ads")
    fun onConsentCheckStarted() = begin("consent")
    fun onConsentCheckFinished() = end("consent")

    fun onInitializationFinished() {
        // The marks are copied under the lock, so steps that finish later can't change the
        // reported Bundle. total_ms is measured from when this instance was created.
        val params = synchronized(this) { Bundle(marks) }
        params.putLong("total_ms", System.currentTimeMillis() - startedAt)
        PremiumHelper.getInstance().analytics.logEvent("startup_performance", params)
    }

    companion object {
        @Volatile
        private var instance: StartupPerformanceTracker? = null

        fun getInstance(): StartupPerformanceTracker = instance ?: synchronized(this) {
            instance ?: StartupPerformanceTracker().also { instance = it }
        }

        /** A new start of the library times a new start. */
        internal fun reset() {
            instance = null
        }
    }
}
