package pricing

/** The kind of paywall an analytics event comes from. */
enum class PaywallType {
    /**
     * Paywalls of the library itself.
     */
    DEFAULT,
    APP_DEFINED
}
