/*
 * Fixes the fullscreen provider base to AdRequestCallback requests, and gives it the interstitial
 * manager's log prefix.
 */
package app.interstitial

import ads.fullscreen.FullscreenAdProvider
import kotlinx.coroutines.CoroutineScope
import ads.AdRequestCallback

abstract class InterstitialAdProvider<T : Any>(phScope: CoroutineScope) : FullscreenAdProvider<T, AdRequestCallback>(phScope) {
    private val tag: String = "[InterstitialManager]"
    override val logTag: String
        get() = tag
}
