/*
 * Pairs a billing response with any purchases it returned; success means its response code is OK.
 */
package app.billing

import com.android.billingclient.api.BillingResult

data class PurchaseResult(
    val billingResult: BillingResult,
    val purchases: List<PurchaseInfo>? = null
) {
    val isSuccess: Boolean
        get() = billingResult.isOk()
}
