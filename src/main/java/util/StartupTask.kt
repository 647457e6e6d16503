package util

import android.app.Application
import java.util.concurrent.TimeUnit

/** Start housekeeping: removes the debug log exports in the cache that are older than a week. */
class StartupTask(private val application: Application) {
    fun run() {
        val weekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        // listFiles returns null when the cache can't be listed, and then nothing is deleted. A
        // failed delete is ignored.
        application.cacheDir.listFiles { file -> file.name.startsWith("debug_mode_logs_") && file.lastModified() < weekAgo }
            ?.forEach { it.delete() }
    }
}
