/*
 * Fills the history table through HistoryDbHelper and opens HistoryActivity to check its list.
 * Each row holds a JSON record and a FALLBACK text. The screen lists the newest row first and
 * reads the date and details from the JSON; when the JSON does not parse it shows the text
 * instead. An empty table brings a toast.
 */
package com.norsaro.speedometer

import android.content.ContentValues
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaro.speedometer.Activities.HistoryActivity
import com.norsaro.speedometergps.R
import database.HistoryDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    /**
     * Either column may be null, and rows are written in call order.
     */
    private fun insert(json: String?, fallback: String?) {
        HistoryDbHelper(RuntimeEnvironment.getApplication()).writableDatabase.insert(
            "history", null,
            ContentValues().apply { put("JSON", json); put("FALLBACK", fallback) })
    }

    private fun rowTexts(activity: HistoryActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_date)!!.text.toString() }
    }

    @Test
    fun listsRecordsNewestFirstWithFallbackForUnreadableJson() {
        insert("""{"date":"2026-12-01","distance":12.5,"maxSpeed":88,"avgSpeed":41}""", "Dec 1")
        insert("{not json", "Dec 2 trip")
        insert("""{"date":"2026-12-03","distance":3.0,"maxSpeed":50,"avgSpeed":20}""", "Dec 3")

        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()

        // The second row's JSON does not parse, so its FALLBACK text takes the date's place.
        assertEquals(listOf("2026-12-03", "Dec 2 trip", "2026-12-01"), rowTexts(activity))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)!!
        fun details(row: Int) = list.getChildAt(row).findViewById<TextView>(R.id.tv_details)!!.text.toString()
        // Row 2 is the first insert: its distance 12.5, maxSpeed 88 and avgSpeed 41 fill the
        // details line.
        assertEquals("12.5 km · max 88 km/h · avg 41 km/h", details(2))
        // The fallback row has no details.
        assertEquals("", details(1))
        // No toast is shown while records exist.
        assertNull(ShadowToast.getTextOfLatestToast())

        activity.findViewById<android.view.View>(R.id.back_btn)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyTableShowsNoRecordToast() {
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()

        assertEquals(0, rowTexts(activity).size)
        assertEquals("No record found", ShadowToast.getTextOfLatestToast())
    }
}
