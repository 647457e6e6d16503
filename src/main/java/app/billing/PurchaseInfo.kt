package app.billing

import com.android.billingclient.api.Purchase

/** A purchase with the type of the product bought. */
data class PurchaseInfo(val purchase: Purchase, val skuType: String)
