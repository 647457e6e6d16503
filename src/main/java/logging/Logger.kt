/*
 * Every method funnels into write, which prints one logcat entry at the given priority. A Tagged
 * logger only fixes the tag for its debug lines.
 */
package logging

import android.util.Log

/** The library's one logger, on logcat; tag() gives a logger that writes under that tag. */
object Logger {
    private const val DEFAULT_TAG = "PremiumHelper"

    /**
     * Because the constructor is internal, code outside the module gets a tagged logger only
     * through tag().
     */
    class Tagged internal constructor(private val tag: String) {
        fun d(message: String) = write(tag, Log.DEBUG, message, null)
    }

    fun tag(tag: String) = Tagged(tag)

    fun d(message: String) = write(DEFAULT_TAG, Log.DEBUG, message, null)

    fun i(message: String) = write(DEFAULT_TAG, Log.INFO, message, null)

    fun w(message: String) = write(DEFAULT_TAG, Log.WARN, message, null)

    fun w(t: Throwable?, message: String) = write(DEFAULT_TAG, Log.WARN, message, t)

    fun e(t: Throwable?, message: String) = write(DEFAULT_TAG, Log.ERROR, message, t)

    private fun write(tag: String, priority: Int, message: String, t: Throwable?) {
        // A throwable's stack trace follows the message on a new line in the same entry.
        Log.println(priority, tag, if (t == null) message else message + "\n" + Log.getStackTraceString(t))
    }
}
