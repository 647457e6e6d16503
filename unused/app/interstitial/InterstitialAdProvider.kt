package app.interstitial

import ads.fullscreen.FullscreenAdProvider
import nr.q0
import ads.AdRequestCallback

abstract class InterstitialAdProvider<T : Any>(phScope: q0) : FullscreenAdProvider<T, AdRequestCallback>(phScope) {
    /**
     * Same prefix as the manager's tag, so provider and manager log lines read as one stream.
     */
    private val tag: String = "[InterstitialManager]"
    override val logTag: String
        get() = tag
}
