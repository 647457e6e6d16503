/*
 * Checks the log files screen that LogsFragment hosts. Two debug log exports written to the cache
 * folder are listed, and one is opened as plain text in a WebView with its close and share
 * controls shown. The back button first closes the open log, and only a second press finishes the
 * activity.
 */
package app.logs

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.idleMainUntil
import app.startedLibrary
import com.norsaro.speedometergps.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The log files screen (J8) in a FragmentActivity. */
@RunWith(RobolectricTestRunner::class)
class LogsFragmentTest {

    @Test
    fun listsLogFilesOpensOneAndGoesBackTwice() {
        val app = RuntimeEnvironment.getApplication()
        startedLibrary()
        // Both names begin with "debug_mode_logs_", like the library's exports. The tags, "#" and
        // "%" check that the contents are shown verbatim.
        File(app.cacheDir, "debug_mode_logs_100.csv").writeText("\"Title\"\n\"<b>first</b> #1\"\n\"100%\"")
        File(app.cacheDir, "debug_mode_logs_200.csv").writeText("<b>second</b> log")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, LogsFragment(), null).commit()

        // The files are read after the fragment starts, so the test waits until both rows exist.
        idleMainUntil { activity.findViewById<RecyclerView>(R.id.rvList)?.childCount == 2 }
        val list = activity.findViewById<RecyclerView>(R.id.rvList)!!
        // The file written second is listed first.
        assertEquals(listOf("debug_mode_logs_200.csv", "debug_mode_logs_100.csv"),
            (0 until 2).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1)!!.text.toString() })

        val page = shadowOf(activity.findViewById<WebView>(R.id.wvLogData)!!)
        list.getChildAt(1).performClick()
        idleMainUntil { page.lastLoadDataWithBaseURL != null }
        // The text comes back unchanged, with a newline added after its last line, and as
        // text/plain so the tags are not rendered.
        assertEquals("\"Title\"\n\"<b>first</b> #1\"\n\"100%\"\n", page.lastLoadDataWithBaseURL.data)
        assertEquals("text/plain", page.lastLoadDataWithBaseURL.mimeType)
        assertTrue(activity.findViewById<View>(R.id.logsOpenLayout)!!.isShown)
        assertTrue(activity.findViewById<View>(R.id.ivShareLog)!!.isShown)

        activity.findViewById<View>(R.id.ivBack)!!.performClick()
        assertFalse(activity.findViewById<View>(R.id.logsOpenLayout)!!.isShown)
        assertFalse(activity.findViewById<View>(R.id.ivShareLog)!!.isShown)
        // Closing the log blanks the page but leaves the activity open.
        assertEquals("about:blank", page.lastLoadedUrl)
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.ivBack)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
