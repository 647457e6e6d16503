/*
 * Maps a retry attempt number to a wait in milliseconds.
 */
package retry

interface BackoffPolicy {
    fun delayMillis(attempt: Int): Long
}
