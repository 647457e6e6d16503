/*
 * Wraps a Play Billing client for product lookup and purchases. loadProduct tries each product
 * type in turn and returns the first match. startPurchase launches the billing flow, then waits on
 * a conflated channel that the client's purchase listener fills. A successful outcome marks the
 * user premium in the preferences store. The caller receives the purchase outcome only through the
 * flow that launched the purchase.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.telriro.premiumhelper.PreferencesStore
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import util.PHResult

/** The library's side of Play Billing: product lookup and the purchase flow. */
class BillingClientLifecycle(context: Context, private val preferences: PreferencesStore) {

    /**
     * The channel is conflated, so it keeps only the latest update. An update that nobody receives
     * is replaced by the next one, and trySend never fails for lack of room.
     */
    private val purchaseUpdates = Channel<Pair<BillingResult, List<Purchase>?>>(Channel.CONFLATED)

    private val client = BillingClient.newBuilder(context)
        .setListener { result, purchases -> purchaseUpdates.trySend(result to purchases) }
        .build()

    /** Looks the sku up as a subscription, then as a one-time product. */
    suspend fun loadProduct(sku: String): PHResult<ProductResult> {
        // SUBS is queried before INAPP. A failing billing result ends the search with a Failure,
        // and an empty details list moves on to the next type. If neither type matches, the result
        // is Success(FailedProduct), so a missing sku is not an error.
        for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
            val product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build()
            val result = client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build())
            if (!result.billingResult.isOk()) return PHResult.Failure(IllegalStateException(result.billingResult.debugMessage))
            result.productDetailsList?.firstOrNull()?.let { return PHResult.Success(ProductResult.LoadedProduct(sku, type, it)) }
        }
        return PHResult.Success(ProductResult.FailedProduct(sku))
    }

    /** Emits the outcome of buying the offer; a successful purchase makes the user premium. */
    fun startPurchase(activity: Activity, offer: ProductResult): Flow<PurchaseResult> = flow {
        val product = offer as? ProductResult.LoadedProduct
        if (product == null) {
            emit(PurchaseResult(BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "${offer.sku} is not loaded")))
            return@flow
        }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.productDetails).build())
        ).build()
        val launch = client.launchBillingFlow(activity, params)
        // If the launch fails, its own result is reported with no purchases. Otherwise the flow
        // suspends until the listener delivers the next purchase update.
        val (result, purchases) = if (launch.isOk()) purchaseUpdates.receive() else launch to null
        if (result.isOk()) preferences.setPremium(true)
        emit(PurchaseResult(result, purchases?.map { PurchaseInfo(it, product.skuType) }))
    }

    /** Opens the store's subscription management for this app. */
    fun manageSubscriptions(context: Context) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=${context.packageName}")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
