/*
 * Opens the relaunch and start-like-pro paywalls against products placed in PlayStoreStandIn, then
 * checks prices, texts, countdown, purchase and close. mainOffer selects the main offer by setting
 * a countdown start long past; without it the one-time offer is shown. loaded waits until offers
 * reach the price view. tearDown resets the store after each test so products and approvals do not
 * carry over.
 */
package com.telriro.premium.base

import android.app.Activity
import app.waitFor
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.ProductDetails
import com.norsaro.speedometer.Activities.HistoryActivity
import com.norsaro.speedometergps.R
import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premium.base.startLikePro.StartLikeProActivity
import com.telriro.premiumhelper.PremiumHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The native paywalls (J4 relaunch, J5 start-like-pro) on products in the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaywallScreensTest {
    /**
     * A getter, so each use reads PremiumHelper.getInstance() at that moment.
     */
    private val helper get() = PremiumHelper.getInstance()

    @After
    fun tearDown() = PlayStoreStandIn.reset()

    private fun addProduct(sku: String, type: String, price: String) {
        PlayStoreStandIn.products += ProductDetails(sku, type, ProductDetails.OneTimePurchaseOfferDetails(price))
    }

    /** The main offer's mode: the one-time offer's day is over. */
    private fun mainOffer() {
        // The epoch plus 1 ms is far more than a day ago. Without this value, the one-time offer
        // test shows that opening the paywall sets a start above 0.
        helper.runtimeConfiguration.countdownStartTimestampMs = 1L
        addProduct("speedometer_premium_yearly_trial_7d", BillingClient.ProductType.SUBS, "$29.99")
    }

    private fun <A : Activity> launch(type: Class<A>): A =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)).setup().get()

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * The price view stays empty until offers load; this returns the price text.
     */
    private fun Activity.loaded() = waitFor("offers shown") { text(R.id.priceView).ifEmpty { null } }

    /**
     * xhdpi is a density of 2, which the text size checks below depend on.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun relaunchShowsTheMainOfferAndCloseFinishes() {
        mainOffer()
        val activity = launch(RelaunchActivity::class.java)

        // The yearly trial subscription is priced per year and offers its 7-day trial.
        assertEquals("$29.99 / year", activity.loaded())
        assertEquals("Start 7-day free trial", activity.text(R.id.ctaButton))
        assertEquals(activity.getString(R.string.secondaryLegalText), activity.text(R.id.legalTextView))
        assertEquals(activity.getString(R.string.timerDefault), activity.text(R.id.timerView))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.loading).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.trialBanner).visibility)
        // The paywall style's 20sp, which is 40 px at this density.
        assertEquals(40f, activity.requireViewById<TextView>(R.id.priceView).textSize)
        assertEquals(40f, activity.requireViewById<TextView>(R.id.oldPriceView).textSize)

        activity.requireViewById<View>(R.id.closeButton).performClick()
        waitFor("close") { activity.isFinishing.takeIf { it } }
        // Showing the relaunch paywall counts once; the start-like-pro test leaves the count at 0.
        assertEquals(1, helper.preferences.relaunchCount)
    }

    @Test
    fun oneTimeOfferShowsBothPricesAndItsCountdown() {
        // With no countdown start set, the one-time offer is shown: the lifetime price first, with
        // the yearly offer as the old price.
        addProduct("speedometer_premium_lifetime_offer", BillingClient.ProductType.INAPP, "$19.99")
        addProduct("speedometer_premium_yearly_offer", BillingClient.ProductType.SUBS, "$39.99")
        val activity = launch(RelaunchActivity::class.java)

        assertEquals("$19.99", activity.loaded())
        assertEquals("$39.99", activity.text(R.id.oldPriceView))
        assertEquals("Get the offer", activity.text(R.id.ctaButton))
        assertEquals("", activity.text(R.id.legalTextView))
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.trialBanner).visibility)
        val countdown = waitFor("countdown") { activity.text(R.id.timerView).takeIf { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) } }
        // A countdown that has just started reads 23 hours and some minutes.
        assertTrue(countdown, countdown.startsWith("23:"))
        assertTrue(helper.runtimeConfiguration.countdownStartTimestampMs > 0L)
    }

    @Test
    fun ctaPurchaseFailsUnpaidAndClosesOnceTheStoreApproves() {
        mainOffer()
        val activity = launch(RelaunchActivity::class.java)
        activity.loaded()
        val cta = activity.requireViewById<View>(R.id.ctaButton)

        cta.performClick()
        // With no approved order, the purchase fails. The looper is idled five times with short
        // sleeps so background results can post before the checks.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(activity.isFinishing)
        assertFalse(helper.preferences.isPremium())

        // With an approved order id set, the next purchase succeeds.
        PlayStoreStandIn.approvedOrderId = "GPA.1"
        cta.performClick()
        waitFor("purchase") { activity.isFinishing.takeIf { it } }
        assertTrue(helper.preferences.isPremium())
    }

    @Test
    fun startLikeProShowsTheTermsAndItsCloseOpensTheMainActivity() {
        mainOffer()
        val activity = launch(StartLikeProActivity::class.java)
        activity.loaded()

        val legal = activity.requireViewById<TextView>(R.id.legalTextView).text as Spanned
        val links = legal.getSpans(0, legal.length, URLSpan::class.java).map { it.url }
        // The legal text carries the terms link, then the privacy link.
        assertEquals(listOf("https://norsaro.com/speedometer/terms", "https://norsaro.com/speedometer/privacy"), links)
        val loaded = ShadowLog.getLogsForTag("Analytics").first { it.msg.startsWith("offers_loaded") }.msg
        // Analytics events go to the log under the "Analytics" tag. The offers_loaded event names
        // the layout by the resource name of ph_title_start_like_pro.
        assertTrue(loaded, "layout_id=${activity.resources.getResourceName(R.string.ph_title_start_like_pro)}," in loaded)

        activity.requireViewById<View>(R.id.closeButton).performClick()
        // Close starts HistoryActivity as the next screen and finishes the paywall.
        val next = waitFor("main activity") { shadowOf(activity).nextStartedActivity }
        assertEquals(HistoryActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
        assertEquals(0, helper.preferences.relaunchCount)
    }

    @Test
    fun withoutProductsTheLoadingViewStays() {
        val activity = launch(RelaunchActivity::class.java)

        // Waits for the offers_loading event, then idles once more so nothing queued is missed
        // before checking that the loading view stays.
        waitFor("offers loading") { ShadowLog.getLogsForTag("Analytics").firstOrNull { it.msg.startsWith("offers_loading") } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.loading).visibility)
        assertEquals("", activity.text(R.id.priceView))
    }
}
