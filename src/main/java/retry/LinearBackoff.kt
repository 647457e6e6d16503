package retry

/**
 * backoffTime = attempt * factor * initialDelay,
 *
 * @param initialDelay Time to wait in millis after first failed attempt
 * @param factor Multiplied by delay after each attempt
 * @param maxDelay Maximum time to wait in millis for between attempts
 */
class LinearBackoff(
        private val initialDelay: Long = 100L,
        private val factor: Double = 1.0,
        private val maxDelay: Long = Long.MAX_VALUE
) : BackoffPolicy {
    /**
     * Grows by a fixed step: with defaults attempt 3 waits 100*3*1.0 = 300ms, capped at maxDelay.
     */
    override fun delayMillis(attempt: Int): Long {
        // Attempt 0 is allowed and yields no wait; negative attempts throw.
        require(attempt >= 0) { "Attempt must be >= 0" }
        return (initialDelay * attempt * factor).toLong().coerceAtMost(maxDelay)
    }
}
