package app.util

/**
 * Scope function which returns its input instance
 */
fun <T> T.`$identity`(): T = this

fun <T : Any?> T.identity(): T = this
