/*
 * Runs a suspending block up to a set number of times, pausing between tries for as long as a
 * BackoffPolicy says. performWithRetry holds the loop, and the other two functions only choose its
 * policy and retry rules. The last try's result or exception is passed back unchanged.
 */
package retry

import eu.Logger
import kotlinx.coroutines.delay
import zl.Result
import zl.handleException
import zl.isSuccess

/**
 * Retry block
 * @param [retryOnError] returns whether to retry on exception
 * @param [retryOnResult] returns whether to retry on block result
 */
suspend fun <T> performWithRetry(
        retryCount: Int = 3,
        backoffPolicy: BackoffPolicy = ExponentialBackoff(),
        retryOnError: (Throwable) -> Boolean = { true },
        retryOnResult: ((T) -> Boolean)? = null,
        block: suspend () -> T
): T {
    var lastError: Throwable? = null
    for (attempt in 0..<retryCount) {
        try {
            val result = block()
            // Attempt n waits delayMillis(n + 1), so three tries with ExponentialBackoff defaults
            // wait 500 then 1000 ms; a rejected last result is still returned.
            if (retryOnResult?.invoke(result) == true && attempt != retryCount - 1) {
                delay(backoffPolicy.delayMillis(attempt + 1))
                continue
            } else {
                return result
            }
        } catch (e: Throwable) {
            lastError = e
            // Only retry the first (retryCount-1) times
            if (retryOnError(e) && attempt != retryCount - 1) {
                delay(backoffPolicy.delayMillis(attempt + 1))
                continue
            } else {
                throw e
            }
        }
    }
    // Reached only when retryCount is zero or less, since a last try returns or throws; lastError
    // is then null.
    throw lastError ?: IllegalStateException("performWithRetry failed")
}

/**
 * Waits grow linearly as delayFactor times the attempt, 100 then 200 ms by default. Every
 * exception is retried, and a null onException only skips reporting.
 */
suspend fun <T> performWithRetryAction(
        value: T,
        retryCount: Int = 5,
        delayFactor: Long = 100,
        // Use [null] if exception should be swallowed
        onException: ((Exception) -> Unit)? = ::handleException,
        block: (T) -> Unit
): Unit = performWithRetry(
        retryCount = retryCount,
        backoffPolicy = LinearBackoff(delayFactor, 1.0),
        retryOnError = { exception -> onException?.invoke(exception as Exception); true },
        block = { block(value) }
)

/**
 * Retries until the Result succeeds, with waits doubling from 100 ms and capped at 1000.
 */
suspend fun <T> withRetry(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 100,  // 0.1 second
        maxDelay: Long = 1000,      // 1 second
        factor: Double = 2.0,
        block: suspend () -> Result<T>
): Result<T> =
        performWithRetry(
                times,
                ExponentialBackoff(initialDelay, factor, maxDelay),
                { exception -> Logger.d(exception); true },
                { result: Result<T> -> !result.isSuccess },
                block
        )
