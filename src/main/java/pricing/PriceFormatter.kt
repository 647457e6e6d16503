package pricing

import android.content.Context
import app.billing.ProductResult
import com.android.billingclient.api.BillingClient
import com.norsaro.speedometergps.R

/** Turns an offer into the price text a paywall shows. */
class PriceFormatter(private val context: Context) {
    enum class Style { LONG }

    /**
     * LONG: the store's formatted price, followed by the billing period for a subscription whose
     * product id names one ("$29.99 / year"). Null for a product that did not load.
     */
    fun format(offer: ProductResult, style: Style): String? {
        val (price, type) = when (offer) {
            is ProductResult.LoadedProduct -> offer.productDetails.oneTimePurchaseOfferDetails?.formattedPrice to offer.skuType
            is ProductResult.DebugProduct -> offer.price to offer.skuType
            is ProductResult.FailedProduct -> return null
        }
        // A non-subscription shows the bare price.
        if (price == null || type != BillingClient.ProductType.SUBS) return price
        val period = when {
            // Case-sensitive substrings, checked in this order: an id containing both "year" and
            // "month" counts as yearly.
            offer.sku.contains("year") -> R.string.ph_price_per_year
            offer.sku.contains("month") -> R.string.ph_price_per_month
            offer.sku.contains("week") -> R.string.ph_price_per_week
            else -> return price
        }
        return when (style) {
            // The period string takes the price as its format argument.
            Style.LONG -> context.getString(period, price)
        }
    }
}
