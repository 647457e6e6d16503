// Stand-in for Google Play Billing (not served on Maven Central; the store is not rebuilt).
// Products come only from PlayStoreStandIn, which tests fill; a purchase is refused
// (BILLING_UNAVAILABLE) unless a test's own call approves it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class ProductDetails(
    val productId: String,
    val productType: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

/**
 * Built from an order id and product list here, unlike Play Billing, whose Purchase is made from
 * the purchase JSON and its signature.
 */
class Purchase(val orderId: String?, val products: List<String>)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    /**
     * Answers OK without any connection; Play Billing answers SERVICE_DISCONNECTED unless
     * startConnection has succeeded.
     */
    internal fun query(params: QueryProductDetailsParams): ProductDetailsResult {
        val found = params.productList.mapNotNull { wanted ->
            PlayStoreStandIn.products.firstOrNull { it.productId == wanted.productId && it.productType == wanted.productType }
        }
        return ProductDetailsResult(BillingResult(BillingResponseCode.OK), found)
    }

    /** Like the store's flow, the outcome reaches the PurchasesUpdatedListener afterwards. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.productDetailsParamsList.first().productDetails.productId
        if (PlayStoreStandIn.products.none { it.productId == sku }) {
            return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product $sku")
        }
        val orderId = PlayStoreStandIn.approvedOrderId
            ?: return BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store in this build")
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(Purchase(orderId, listOf(sku))))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        /**
         * The context is ignored; Play Billing uses it to bind to the Play Store's billing
         * service.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

/** billing-ktx's suspending query. */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult = query(params)

/** The store behind the stand-in: empty and unpaid until a test fills it. */
object PlayStoreStandIn {
    val products = mutableListOf<ProductDetails>()

    /** The order id of a purchase the store approves; null (the default) refuses every purchase. */
    var approvedOrderId: String? = null

    fun reset() {
        products.clear()
        approvedOrderId = null
    }
}
