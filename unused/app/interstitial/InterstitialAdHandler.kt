/*
 * Contract for asking whether an interstitial is ready or allowed, and for showing one with a
 * request callback.
 */
package app.interstitial

import android.app.Activity
import ads.AdRequestCallback

interface InterstitialAdHandler {
    fun canShow(): Boolean
    fun isLoaded(): Boolean
    fun show(
        activity: Activity,
        requestCallback: AdRequestCallback,
    )
}
