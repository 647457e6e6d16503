/*
 * Argument-free callback, run each time the observed log data changes.
 */
package app.logging

fun interface DataChangeListener {
    fun onDataChanged()
}
