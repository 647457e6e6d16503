/*
 * Drives the library's debug overlay inside HistoryActivity screens under Robolectric. The secret
 * component's enabled state decides whether DebugOverlayManager joins the app's activity lifecycle
 * callbacks. toggleOnSecondScreen turns the component on, waits for the manager to register and
 * then toggles the overlay onto the resumed second screen. The first test logs analytics, network
 * and ads entries through the library, then checks the overlay's tabs, its delayed filter, the CSV
 * export and clear. The second turns the component off and checks that the next foreground start
 * drops both the manager and the overlay.
 */
package app.logging

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.idleMainUntil
import app.startedLibrary
import com.norsaro.speedometer.Activities.HistoryActivity
import com.norsaro.speedometergps.R
import com.telriro.premiumhelper.PremiumHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The debug overlay (J7), started by the library and toggled by the host app. */
@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * Sets the component that SecretActivityChecker reads; DONT_KILL_APP keeps the test process
     * alive through the change.
     */
    private fun setSecretActivity(state: Int) = app.packageManager.setComponentEnabledSetting(
        ComponentName(app, "com.telriro.premiumhelper.SecretActivity"), state, PackageManager.DONT_KILL_APP
    )

    /** Whether the manager follows the app's activities, which it does only while the check passes. */
    private fun managerRegistered() = ReflectionHelpers.getField<List<*>>(app, "mActivityLifecycleCallbacks")
        .any { it is DebugOverlayManager }

    /** The app comes to the front with the secret activity on, a second screen resumes and the host toggles the overlay. */
    private fun toggleOnSecondScreen(helper: PremiumHelper): List<ActivityController<HistoryActivity>> {
        setSecretActivity(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        // The component must be on before this first screen starts, because the check is made when
        // the app comes to the front.
        val first = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        // Registration runs in main-looper work after start. The second screen is built only once
        // the manager is listening, so its resume is seen.
        idleMainUntil { managerRegistered() }
        val second = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        // Toggles the overlay onto the screen that resumed last, the second one. Both controllers
        // are returned so a test can stop them.
        helper.debugOverlayManager.updateOverlayVisibility()
        return listOf(first, second)
    }

    private fun rows(activity: Activity): List<String> {
        val list = activity.window.decorView.findViewById<RecyclerView>(R.id.recyclerView)!!
        return (0 until list.childCount).map {
            // substringAfter keeps what follows "] ", so "[x] purchase_started" becomes
            // "purchase_started"; a title without that marker stays whole.
            list.getChildAt(it).findViewById<TextView>(R.id.title)!!.text.toString().substringAfter("] ")
        }
    }

    private fun click(activity: Activity, id: Int) {
        activity.window.decorView.findViewById<View>(id)!!.performClick()
        // Idling runs the list updates that the click posts, so rows read afterwards belong to the
        // new tab.
        mainLooper.idle()
    }

    @Test
    fun overlayShowsLibraryEntriesByTabFiltersClearsAndExports() {
        val helper = startedLibrary()
        val activity = toggleOnSecondScreen(helper)[1].get()

        val filter = activity.window.decorView.findViewById<EditText>(R.id.edtFilter)
        assertTrue(filter!!.isShown)

        helper.analytics.logEvent("purchase_started", Bundle().apply { putString("sku", "yearly") })
        helper.analytics.logEvent("paywall \"shown\"")
        helper.debugData.logResult("Toto config", "config.json: 2 values", isSuccess = true)
        helper.adsManager.onConsentResult(true)
        // New entries reach the overlay through the main looper, so it is idled before the rows
        // are read.
        mainLooper.idle()
        // The analytics tab is shown first and lists entries in logging order; the event's bundle
        // does not appear in the title.
        assertEquals(listOf("purchase_started", "paywall \"shown\""), rows(activity))
        click(activity, R.id.btnNetwork)
        assertEquals(listOf("Toto config"), rows(activity))
        click(activity, R.id.btnAds)
        assertEquals(listOf("Consent for ads: true"), rows(activity))

        click(activity, R.id.btnAnalytics)
        filter.setText("purchase")
        // The filter waits before it applies: at 400 ms both rows remain, and by 500 ms only the
        // matching one is left.
        mainLooper.idleFor(Duration.ofMillis(400))
        assertEquals(2, rows(activity).size)
        mainLooper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf("purchase_started"), rows(activity))

        click(activity, R.id.btnCopy)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The export is shared as a content URI under the library's share authority, with the file
        // in the cache folder.
        assertEquals("content://com.norsaro.speedometergps.com.telriro.premiumhelper.share", uri.toString().substringBefore("/cache"))
        val csv = app.contentResolver.openInputStream(uri)!!.reader().readText()
        // Each CSV field is quoted, with inner quotes doubled. The columns are tab, the screen's
        // simple name, title and detail, and analytics events have an empty detail.
        assertTrue(csv, csv.contains("\"ANALYTICS\",\"HistoryActivity\",\"paywall \"\"shown\"\"\",\"\"\n"))
        assertTrue(csv, csv.contains("\"NETWORK\",\"HistoryActivity\",\"Toto config\",\"config.json: 2 values\"\n"))

        click(activity, R.id.btnClear)
        assertEquals(emptyList<String>(), rows(activity))
    }

    @Test
    fun disablingTheSecretActivityTurnsTheOverlayOffAtTheNextForegroundStart() {
        val helper = startedLibrary()
        val screens = toggleOnSecondScreen(helper)
        assertTrue(helper.debugData.isEnabled())

        setSecretActivity(PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        // Stopping both screens, the second first, sends the app to the background, so the next
        // screen is a fresh foreground start.
        screens.reversed().forEach { it.pause().stop() }
        val next = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // That start sees the disabled component, and the manager leaves the lifecycle callbacks.
        idleMainUntil { !managerRegistered() }

        assertNull(next.window.decorView.findViewById<View>(R.id.edtFilter))
        assertFalse(helper.debugData.isEnabled())
        // With the manager gone, toggling adds nothing to the screen.
        helper.debugOverlayManager.updateOverlayVisibility()
        assertNull(next.window.decorView.findViewById<View>(R.id.edtFilter))
    }
}
