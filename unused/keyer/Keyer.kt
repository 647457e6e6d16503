package keyer

import request.Options

/**
 * A null key means the data gets no cache key and is not cached by key.
 */
fun interface Keyer<T : Any> {

    /**
     * Converts [data] to a cache key, or returns null if [data] has no key.
     */
    fun key(data: T, options: Options): String?
}
