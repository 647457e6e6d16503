/*
 * Opens the rate dialog through RateHelper on a HistoryActivity and drives it by tapping its
 * views, idling the main looper after each tap. Debug data is switched on when the test class is
 * built, so analytics events land in a log that the tests read back as "title details" lines. The
 * tests check which stars are selected, which button shows and which intent starts. They also
 * check the RateUi values the callback reports and the rate_us and rate_intent analytics, for
 * store rating, feedback mail, a missing support address and close.
 */
package rating

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.buyPremium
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rate.dialog.RateResult

/** The rate dialog (J6) as a paywall starts it: RateHelper called by an activity. */
@RunWith(RobolectricTestRunner::class)
class RateHelperTest {
    private val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
    private val results = mutableListOf<RateResult.RateUi>()

    init {
        // Runs for each test instance before any dialog is shown, so every event of the test is
        // logged.
        PremiumHelper.getInstance().debugData.setEnabled(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Shows the dialog through RateHelper and returns its content. */
    private fun showDialog(): View {
        with(RateHelper(activity)) {
            // getPrompt()!! fails the test when no prompt is due. The callback records each
            // outcome and checks that no in-app review was used.
            show(activity, getPrompt()!!) { rateUi, inAppReview -> results += rateUi; assertFalse(inAppReview) }
        }
        idle()
        // Any view of the dialog leads to its root, which holds all the ids looked up below.
        return ShadowDialog.getLatestDialog().findViewById<View>(R.id.ratingLabel)!!.rootView
    }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Idling after the click lets posted work, such as dismissal, run before the next assertion.
     */
    private fun View.tap(id: Int) = find<View>(id).performClick().also { idle() }

    private fun View.stars() = listOf(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5)
        .map { find<ImageView>(it).isSelected }

    /**
     * Consumes the started intent, so a second call sees only later starts.
     */
    private fun startedIntent(): Intent? = shadowOf(activity).nextStartedActivity

    /** The analytics events, as "name details", once the debug log records them. */
    private fun analytics() = PremiumHelper.getInstance().debugData.getAnalyticsLogs().map { "${it.title} ${it.details}" }

    @Test
    fun promptIsDueUntilTheShownCountReachesTheLimitSeededFromRelaunches() {
        // 7 relaunch paywalls count as 2 rate dialogs; the limit (rate_us_count) is 3.
        activity.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE).edit()
            .putInt("relaunch_count", 7).commit()

        // Showing one more raises the count from 2 to 3, the limit, so no prompt is due
        // afterwards.
        val dialog = showDialog()

        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Enjoying Speedometer GPS?", dialog.find<TextView>(R.id.ratingLabel).text.toString())
        // A new RateHelper still gets null, so the count comes from stored data rather than this
        // instance.
        assertNull(RateHelper(activity).getPrompt())
    }

    @Test
    fun starTapsChangeTheStarsAndTheButtons() {
        val dialog = showDialog()
        val submit = dialog.find<TextView>(R.id.ratingSubmit)
        val store = dialog.find<TextView>(R.id.ratingTitle)
        assertEquals(listOf(false, false, false, false, false), dialog.stars())
        assertEquals(View.GONE, submit.visibility)
        assertTrue(store.isShown && !store.isEnabled)

        dialog.tap(R.id.star3)
        assertEquals(listOf(true, true, true, false, false), dialog.stars())
        assertTrue(submit.isShown)
        assertEquals("Tell us what to improve", submit.text.toString())
        assertEquals(View.GONE, store.visibility)

        // Only five stars switch to the store button; four, as in the tests below, still leads to
        // feedback.
        dialog.tap(R.id.star5)
        assertEquals(listOf(true, true, true, true, true), dialog.stars())
        assertEquals(View.GONE, submit.visibility)
        assertTrue(store.isShown && store.isEnabled)
    }

    @Test
    fun fiveStarsRateInTheStore() {
        val dialog = showDialog()
        dialog.tap(R.id.star5)
        dialog.tap(R.id.ratingTitle)

        val intent = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.norsaro.speedometergps", intent.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(RateResult.RateUi.DIALOG), results)
        // single also checks that exactly one rate_us event was logged.
        val rated = analytics().single { it.startsWith("rate_us ") }
        assertTrue(rated, listOf("RateAction=rate", "RateGrade=5", "RateSource=relaunch").all { it in rated })
        assertTrue("user_property rate_intent=positive" in analytics())
    }

    @Test
    fun fewerStarsWriteToSupportAndPremiumUsersToTheVipAddress() {
        showDialog().apply { tap(R.id.star2); tap(R.id.ratingSubmit) }
        val intent = startedIntent()!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:support@norsaro.com", intent.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(RateResult.RateUi.NONE), results)
        assertTrue("user_property rate_intent=negative" in analytics())

        // After the purchase the feedback address changes. The second showDialog works because a
        // single dialog shown leaves the count below the limit of 3.
        buyPremium(activity)
        showDialog().apply { tap(R.id.star4); tap(R.id.ratingSubmit) }
        assertEquals("mailto:vip.support@norsaro.com", startedIntent()!!.dataString)
    }

    @Test
    fun withoutSupportAddressTheFeedbackButtonOnlyCloses() {
        PremiumHelper.getInstance().configuration.remoteValues = mapOf("support_email" to "")
        val dialog = showDialog()
        dialog.tap(R.id.star1)
        // With no address, the low-star button is relabelled as a thank-you.
        assertEquals("Thanks for your rating", dialog.find<TextView>(R.id.ratingSubmit).text.toString())

        dialog.tap(R.id.ratingSubmit)
        assertNull(startedIntent())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(RateResult.RateUi.NONE), results)
    }

    @Test
    fun closeEndsTheFlowWithoutHandOff() {
        // Close after four stars reports NONE and logs a cancel instead of handing off to mail.
        showDialog().apply { tap(R.id.star4); tap(R.id.closeButton) }

        assertNull(startedIntent())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(RateResult.RateUi.NONE), results)
        assertTrue(analytics().single { it.startsWith("rate_us ") }.contains("RateAction=cancel"))
    }
}
