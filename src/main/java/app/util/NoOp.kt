/*
 * Provides a Java-static function that does nothing and returns Unit.
 */
package app.util

object NoOp {
    @JvmStatic
    fun doNothing() = Unit
}
