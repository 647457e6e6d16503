package analytics

import com.telriro.premiumhelper.AnalyticsTracker

/** Reports that the user went on to rate the app, to the store or to support. */
object RateUsTracking {
    /**
     * The event has no parameters, so a store rating and a support rating log alike.
     */
    fun onRated(analytics: AnalyticsTracker) = analytics.logEvent("rate_us_rated")
}
