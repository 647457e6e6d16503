/*
 * Keeps an in-memory, capped log of analytics, network and ads events for a debug screen and
 * exports it as a shareable CSV. The three EventLogger methods stamp the current time and screen
 * name onto a LogEntry and pass it to addEntry, which drops it unless setEnabled(true) was called,
 * trims the queue to 1000 entries and then notifies each registered DataChangeListener. The screen
 * name is shared state read at log time, so setScreenName must be called before the events it
 * should label. Readers pull entries through the per-type getters or buildCsv, whose output
 * exportLogs writes to the cache directory and hands to a share chooser.
 */
package app.logging

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class DebugLogStore : EventLogger, LogController {
    /**
     * A concurrent queue, so entries can be offered and iterated from different threads; the head
     * holds the oldest entry.
     */
    private val logEntries: Queue<LogEntry> = ConcurrentLinkedQueue()
    /**
     * Copy-on-write list, so a listener may add or remove listeners while notifyListeners iterates
     * without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<DataChangeListener>()
    /**
     * Stamped onto each entry created after it is set; stays "Unknown" until setScreenName is
     * called.
     */
    private var screenName = "Unknown"
    /**
     * Off by default, so nothing is recorded until setEnabled(true).
     */
    private var enabled = false

    companion object {
        private const val BUFFER_SIZE = 1000
    }

    fun addEntry(entry: LogEntry) {
        // A disabled store discards the entry without notifying listeners; entries recorded
        // earlier are kept.
        if (!enabled) return
        // Drop the oldest entry once the buffer is full
        if (logEntries.size >= BUFFER_SIZE) {
            logEntries.poll()
        }
        // The size check runs before the append, so at 1000 stored entries the oldest is removed
        // and the new one brings the count back to 1000.
        logEntries.offer(entry)
        // Listeners run on the calling thread, once per accepted entry.
        notifyListeners()
    }

    override fun logEvent(eventName: String, details: String) {
        addEntry(
            LogEntry(
                timestamp = System.currentTimeMillis(),
                type = LogType.ANALYTICS,
                screenName = screenName,
                title = eventName,
                details = details
            )
        )
    }

    override fun setScreenName(screenName: String) {
        this.screenName = screenName
    }

    override fun exportLogs(context: Context) {
        // The millisecond timestamp gives each export its own file name.
        val filename = "debug_mode_logs_${System.currentTimeMillis()}.csv"
        val file = File(context.cacheDir, filename)
        // The CSV is built before any file I/O, so it reflects the entries present at this moment.
        val logText = buildCsv()
        try {
            // use closes the stream even if write throws; toByteArray encodes the text as UTF-8.
            FileOutputStream(file).use { fos ->
                fos.write(logText.toByteArray())
            }

            // getUriForFile throws IllegalArgumentException when no FileProvider with this
            // authority covers the file; that case shows a toast and yields null, so no share is
            // started.
            val uri: Uri? = try {
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.com.telriro.premiumhelper.share",
                    file
                )
            } catch (e: IllegalArgumentException) {
                Toast.makeText(
                    context,
                    "Error sharing file: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
                null
            }

            uri?.let {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_STREAM, it)
                    type = "text/csv"
                    // Grants the receiving app temporary read access to the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val shareIntent = Intent.createChooser(intent, "Share QA Logs")
                // Starting an activity from a context that is not an Activity requires a new task.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(shareIntent)
            }

        } catch (e: IOException) {
            // Write failures only show a toast; nothing is rethrown to the caller.
            Toast.makeText(
                context,
                "Failed to export logs: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun removeListener(listener: DataChangeListener) {
        listeners.remove(listener)
    }

    override fun addListener(listener: DataChangeListener) {
        listeners.add(listener)
    }

    /**
     * Failed results get a red tint; successful ones keep a null tint.
     */
    override fun logResult(title: String, details: String, isSuccess: Boolean) {
        addEntry(
            LogEntry(
                timestamp = System.currentTimeMillis(),
                type = LogType.NETWORK,
                screenName = screenName,
                title = title,
                details = details,
                tintColor = if (isSuccess) null else Color.RED
            )
        )
    }

    /**
     * Ads entries carry empty details, so their CSV Details column is empty.
     */
    override fun logAds(title: String, tintColor: Int) {
        addEntry(
            LogEntry(
                timestamp = System.currentTimeMillis(),
                type = LogType.ADS,
                screenName = screenName,
                title = title,
                details = "",
                tintColor = tintColor
            )
        )
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun clear() {
        // Clearing ignores the enabled flag and notifies listeners even when the queue was already
        // empty.
        logEntries.clear()
        notifyListeners()
    }

    fun notifyListeners() {
        listeners.forEach { it.onDataChanged() }
    }

    fun isEnabled() = enabled

    /**
     * Builds the CSV in queue order, oldest first, with every field wrapped in quotes.
     */
    fun buildCsv(): String {

        // Created per call, so concurrent calls never share a SimpleDateFormat instance; digits
        // follow the default locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return buildString {
            append("\"Date & time\",\"Type\",\"Screen Name\",\"Title\",\"Details\"\n")
            // Iteration over the concurrent queue is weakly consistent: entries added meanwhile
            // may or may not appear, and no exception is thrown.
            logEntries.forEach { log ->
                val formattedDate = dateFormat.format(Date(log.timestamp))
                // Quotes inside CSV fields are escaped by doubling them
                val escapedDetails = log.details.replace("\"", "\"\"")
                // Example: a title of say "hi" is written as say ""hi"" inside its quoted field.
                val escapedTitle = log.title.replace("\"", "\"\"")
                append("\"$formattedDate\",")
                append("\"${log.type}\",")
                append("\"${log.screenName}\",")
                append("\"$escapedTitle\",")
                append("\"$escapedDetails\"\n")
            }
        }
    }

    /**
     * Each getter returns a new list of matching entries, oldest first.
     */
    fun getAdsLogs() = logEntries.filter { it.type == LogType.ADS }
    fun getNetworkLogs() = logEntries.filter { it.type == LogType.NETWORK }
    fun getAnalyticsLogs() = logEntries.filter { it.type == LogType.ANALYTICS }

}
