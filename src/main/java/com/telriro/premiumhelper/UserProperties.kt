package com.telriro.premiumhelper

import androidx.core.os.bundleOf

/** Facts about the user for analytics; each one set is reported as a "user_property" event. */
class UserProperties(private val analytics: AnalyticsTracker) {
    /**
     * The name becomes the parameter key, so each event carries exactly one property.
     */
    fun setProperty(name: String, value: String) = analytics.logEvent("user_property", bundleOf(name to value))
}
