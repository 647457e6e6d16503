package util

import android.app.Application

/** Start housekeeping: removes the debug log exports that earlier sessions left in the cache. */
class StartupTask(private val application: Application) {
    fun run() {
        application.cacheDir.listFiles { file -> file.name.startsWith("debug_mode_logs_") }?.forEach { it.delete() }
    }
}
