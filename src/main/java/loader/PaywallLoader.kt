package loader

/** The loading of a paywall's offers, as its screen sees it. */
object PaywallLoader {
    /**
     * The paywall view's loading and error callbacks.
     */
    interface Callback {
        fun onLoading()
        fun onError(error: Exception)
    }
}
