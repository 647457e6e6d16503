package retry

import kotlin.math.pow

/**
 * Defaults: initialDelay=500ms, maxDelay=60s
 *
 * @param initialDelay Time to wait in millis after first failed attempt
 * @param factor Multiplied by delay after each attempt
 * @param maxDelay Maximum time to wait in millis for between attempts
 */
class ExponentialBackoff(
        private val initialDelay: Long = 500L,
        private val factor: Double = 2.0,
        private val maxDelay: Long = 60_000L
) : BackoffPolicy {
    /**
     * Attempt 1 waits initialDelay; with defaults attempt 3 gives 500*2^2 = 2000ms, capped at
     * maxDelay. Attempt 0 gives initialDelay/factor.
     */
    override fun delayMillis(attempt: Int): Long =
            (initialDelay * factor.pow((attempt - 1).toDouble())).toLong().coerceAtMost(maxDelay)
}
