/*
 * Describes the outcome of loading one product id: details loaded from Play Billing with their
 * product type, a failure carrying only the id, or a debug entry with a fixed price string. Being
 * sealed, a when over ProductResult can cover all three cases without an else; toString labels
 * them Real, Failure and Debug.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

sealed class ProductResult(open val sku: String) {

    data class LoadedProduct(override val sku: String, val skuType: String, val productDetails: ProductDetails) : ProductResult(sku) {
        override fun toString(): String {
            return "Real(sku=$sku, skuType=$skuType, productDetails=$productDetails)"
        }
    }
    data class FailedProduct(override val sku: String) : ProductResult(sku) {
        override fun toString(): String {
            return "Failure(sku=$sku)"
        }
    }
    data class DebugProduct(override val sku: String, val skuType: String, val price: String) : ProductResult(sku) {
        override fun toString(): String {
            return "Debug(sku=$sku, skuType=$skuType, price=$price)"
        }
    }
}
