package sl

import android.content.Context
import wl.LogModel

/**
 * The library's log files: the debug data exports that DebugLogStore writes to the cache folder,
 * newest first (the start removes those older than a week).
 */
object LogRepository {
    /**
     * listFiles is null when the folder cannot be read, and orEmpty turns that into an empty list.
     * Newest first holds only while the file names sort by time as text.
     */
    fun getLogs(context: Context): List<LogModel> =
        context.cacheDir.listFiles { file -> file.name.startsWith("debug_mode_logs_") }.orEmpty()
            .sortedByDescending { it.name }
            .map { LogModel(it.name, it.path) }
}
