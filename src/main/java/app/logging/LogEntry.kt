/*
 * Immutable log record; toString gives e.g. "[14:05:09][Home] Request sent", dropping the
 * bracketed screen when screenName is null.
 */
package app.logging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogEntry(

    val timestamp: Long,
    val type: LogType,
    val screenName: String? = null,
    val title: String,
    val details: String,
    val tintColor: Int? = null
) {
    override fun toString(): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val time = sdf.format(Date(timestamp))
        val screen = screenName?.let { "[$it]" } ?: ""
        return "[$time]$screen $title"
    }
}
