package rate.dialog

/** What the rate flow reports to its caller when it ends. */
object RateResult {
    /** The rate UI that the user rated through: NONE when the dialog closed without a store rating. */
    enum class RateUi { NONE, DIALOG }

    /**
     * A fun interface, so a lambda can be passed.
     */
    fun interface RateCompleteListener {
        fun onRateComplete(rateUi: RateUi, inAppReview: Boolean)
    }
}
