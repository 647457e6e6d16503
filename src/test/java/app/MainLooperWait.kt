package app

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.ProductDetails
import config.ConfigKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.telriro.premiumhelper.PremiumHelper
import org.robolectric.Shadows.shadowOf
import util.valueOrNull

/** Runs the main looper's work, which background threads post to, until read gives a value. */
fun <T : Any> waitFor(what: String, read: () -> T?): T {
    // After ten seconds the check fails with the message built from what.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling before each read lets posted results land. The sleep gives background threads
        // time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "$what did not happen" }
        Thread.sleep(5)
    }
}

fun idleMainUntil(condition: () -> Boolean) {
    // takeIf turns false into null, which waitFor treats as not yet.
    waitFor("the condition") { true.takeIf { condition() } }
}

/** The app's library, once its start has finished. */
fun startedLibrary(): PremiumHelper {
    idleMainUntil { PremiumHelper.getInstance().initializedState.value }
    return PremiumHelper.getInstance()
}

/** Makes the user premium the way a user becomes premium: a purchase the store approves. */
fun buyPremium(activity: Activity) {
    val helper = PremiumHelper.getInstance()
    val sku = helper.configuration[ConfigKeys.PH_MAIN_SKU]
    PlayStoreStandIn.products += ProductDetails(sku, BillingClient.ProductType.SUBS, ProductDetails.OneTimePurchaseOfferDetails("$9.99"))
    PlayStoreStandIn.approvedOrderId = "GPA.test"
    val product = runBlocking { helper.loadProduct(sku).valueOrNull() }!!
    // Unconfined starts the flow on this thread. The purchase then completes through the main
    // looper work idled below.
    CoroutineScope(Dispatchers.Unconfined).launch { helper.startPurchase(activity, product).collect {} }
    idleMainUntil { helper.preferences.isPremium() }
    // Resetting keeps these products and this approval out of later purchases.
    PlayStoreStandIn.reset()
}
