/*
 * Entry points for recording analytics events, request results and ads events.
 */
package app.logging

interface EventLogger {
    fun logEvent(eventName: String, details: String)
    fun logResult(title: String, details: String, isSuccess: Boolean)
    fun logAds(title: String, tintColor: Int)
}
