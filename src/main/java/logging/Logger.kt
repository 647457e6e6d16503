package logging

import android.util.Log

/** The library's one logger, on logcat; tag() sets the tag of the next message only. */
object Logger {
    private const val DEFAULT_TAG = "PremiumHelper"
    private var nextTag: String? = null

    fun tag(tag: String): Logger = apply { nextTag = tag }

    fun d(message: String) = write(Log.DEBUG, message, null)

    fun i(message: String) = write(Log.INFO, message, null)

    fun w(message: String) = write(Log.WARN, message, null)

    fun w(t: Throwable?, message: String) = write(Log.WARN, message, t)

    fun e(t: Throwable?, message: String) = write(Log.ERROR, message, t)

    @Synchronized
    private fun write(priority: Int, message: String, t: Throwable?) {
        val tag = nextTag ?: DEFAULT_TAG
        nextTag = null
        Log.println(priority, tag, if (t == null) message else message + "\n" + Log.getStackTraceString(t))
    }
}
