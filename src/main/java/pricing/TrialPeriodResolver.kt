package pricing

/** Reads a product's free-trial length from its id, e.g. "..._trial_7d". */
object TrialPeriodResolver {
    enum class TrialPeriod(val days: Int) {
        NONE(0),
        THREE_DAYS(3),
        SEVEN_DAYS(7),
        THIRTY_DAYS(30)
    }

    /**
     * Only the first match in the id counts.
     */
    private val trialPattern = Regex("trial_(\\d+)d")

    /** NONE when the id names no trial, or a length other than 3, 7 or 30 days. */
    fun fromProductId(productId: String): TrialPeriod {
        // For example, "pro_trial_7d" gives SEVEN_DAYS and "trial_14d" gives NONE. Digits that
        // overflow an Int also give NONE.
        val days = trialPattern.find(productId)?.groupValues?.get(1)?.toIntOrNull() ?: return TrialPeriod.NONE
        return TrialPeriod.entries.firstOrNull { it != TrialPeriod.NONE && it.days == days } ?: TrialPeriod.NONE
    }
}
