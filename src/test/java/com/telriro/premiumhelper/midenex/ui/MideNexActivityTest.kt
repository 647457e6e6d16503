/*
 * Runs the server-driven paywall activity under a French locale. A MockWebServer serves layout
 * JSON from the files map by request path, and PlayStoreStandIn holds one subscription offer.
 * Tests find Compose nodes by exact text in the activity's off-screen scene and click them through
 * their OnClick semantics action. They check the order of locale requests, the filled-in price,
 * that Close finishes the screen, and that Continue grants premium only once PlayStoreStandIn has
 * an approved order id.
 */
package com.telriro.premiumhelper.midenex.ui

import android.os.Looper
import app.waitFor
import androidx.activity.compose.OffscreenContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.ProductDetails
import com.telriro.premiumhelper.PremiumHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

/** The server-driven paywall (J10) in French, its layout files served by a MockWebServer, the offer by the billing stand-in. */
@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "fr")
class MideNexActivityTest {
    private val server = MockWebServer()
    private val files = mutableMapOf<String, String>()

    @Before
    fun setUp() {
        // Paths missing from files get a 404, which is how a test makes a locale's layout absent.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                files[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // The activity asks for <base>/<language>.json under this URL, as the recorded paths
        // /paywall/fr.json and /paywall/en.json show.
        System.setProperty("speedometer.paywall_url", server.url("/paywall").toString())
        // The offer's "$29.99" is what the layout's {price} placeholder turns into, shown as
        // "$29.99 / year".
        PlayStoreStandIn.products += ProductDetails("speedometer_premium_yearly_trial_7d", BillingClient.ProductType.SUBS,
            ProductDetails.OneTimePurchaseOfferDetails("$29.99"))
    }

    @After
    fun tearDown() {
        System.clearProperty("speedometer.paywall_url")
        // Clears the product added in setUp so products don't pile up across tests.
        PlayStoreStandIn.reset()
        server.shutdown()
    }

    /**
     * In this raw string $title is substituted, while {price} stays literal for the paywall to
     * fill in.
     */
    private fun layout(title: String) = """{"layout": {"type": "Column", "children": [
        {"type": "Button", "onClick": "close", "children": [{"type": "Text", "content": "Close"}]},
        {"type": "Text", "content": "$title"},
        {"type": "Text", "content": "{price}"},
        {"type": "Button", "onClick": "purchase", "children": [{"type": "Text", "content": "Continue"}]}
    ]}}"""

    private fun launch() = Robolectric.buildActivity(MideNexActivity::class.java).setup().get()

    /**
     * takeRequest removes each recorded request in arrival order, so the list holds every path so
     * far, and a second call would return only later ones.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest().path }

    /**
     * takeIf makes the lambda give true once the activity is finishing and null before.
     */
    private fun MideNexActivity.finished() = waitFor("finish") { isFinishing.takeIf { it } }

    /** The node (merged with its children, so a button carries its label) that shows the text. */
    private fun MideNexActivity.node(text: String): SemanticsNode? {
        // Depth-first: each node comes before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return OffscreenContent.sceneOf(this)?.semanticsOwners.orEmpty().flatMap { all(it.rootSemanticsNode) }
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    /**
     * The !! throws if the matched node has no click action.
     */
    private fun MideNexActivity.click(text: String) = waitFor(text) { node(text) }.config[SemanticsActions.OnClick].action!!()

    @Test
    fun localizedLayoutShowsTheOfferPriceAndCloseLeaves() {
        files["/paywall/fr.json"] = layout("Passez à Premium")
        files["/paywall/en.json"] = layout("Go Premium")
        val activity = launch()

        waitFor("price") { activity.node("$29.99 / year") }
        assertNotNull(activity.node("Passez à Premium"))
        // The French file exists, so English is never fetched.
        assertEquals(listOf("/paywall/fr.json"), requests())
        // MockWebServer listens on localhost, which the load event reports as its host.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("sdu_load") && "host=localhost," in it.msg })

        activity.click("Close")
        activity.finished()
        assertEquals(1, PremiumHelper.getInstance().preferences.relaunchCount)
    }

    @Test
    fun missingLocaleFallsBackToEnglishAndTheCtaBuysOnlyOnceTheStoreApproves() {
        files["/paywall/en.json"] = layout("Go Premium")
        val activity = launch()
        waitFor("price") { activity.node("$29.99 / year") }
        assertNotNull(activity.node("Go Premium"))
        // French gets a 404 first, then English is tried.
        assertEquals(listOf("/paywall/fr.json", "/paywall/en.json"), requests())

        activity.click("Continue")
        // Gives the purchase flow several main-looper turns to act before checking that nothing
        // changed without an approved order.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(activity.isFinishing)
        assertFalse(PremiumHelper.getInstance().preferences.isPremium())

        // With an order id approved, the second Continue completes the purchase and the screen
        // finishes.
        PlayStoreStandIn.approvedOrderId = "GPA.1"
        activity.click("Continue")
        activity.finished()
        assertTrue(PremiumHelper.getInstance().preferences.isPremium())
    }

    @Test
    fun withoutAnyLayoutTheScreenFinishes() {
        // Both locale files get a 404, so there is nothing to show.
        val activity = launch()

        activity.finished()
        assertEquals(listOf("/paywall/fr.json", "/paywall/en.json"), requests())
    }
}
