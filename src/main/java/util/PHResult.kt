package util

/** Outcome of a library operation: a value, or the error that stopped it. */
sealed class PHResult<out T> {
    data class Success<out T>(val value: T) : PHResult<T>()
    data class Failure(val error: Throwable) : PHResult<Nothing>()
}

/**
 * Runs action only on Success and returns the same result, so onSuccess and onFailure can be
 * chained.
 */
inline fun <T> PHResult<T>.onSuccess(action: (T) -> Unit): PHResult<T> {
    if (this is PHResult.Success) action(value)
    return this
}

inline fun <T> PHResult<T>.onFailure(action: (Throwable) -> Unit): PHResult<T> {
    if (this is PHResult.Failure) action(error)
    return this
}

/**
 * Gives null for a Failure, and also for a Success that holds null.
 */
fun <T> PHResult<T>.valueOrNull(): T? = (this as? PHResult.Success)?.value
