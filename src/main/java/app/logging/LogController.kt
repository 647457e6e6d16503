/*
 * Controls for a log store: screen labelling, enabling, clearing, exporting and listener
 * registration.
 */
package app.logging

import android.content.Context

interface LogController {
    fun setScreenName(screenName: String)
    fun exportLogs(context: Context)
    fun removeListener(listener: DataChangeListener)
    fun addListener(listener: DataChangeListener)
    fun setEnabled(enabled: Boolean)
    fun clear()
}
