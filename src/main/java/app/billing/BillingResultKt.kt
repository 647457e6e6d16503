/*
 * Extension helpers that turn Play Billing response codes into yes/no checks; isOk matches only
 * BillingResponseCode.OK.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResult

fun BillingResult.isOk(): Boolean {
    return responseCode == BillingClient.BillingResponseCode.OK
}

fun ProductDetailsResult.isRecoverable(): Boolean {
    // The first test rules out OK, so this is true only when the code is SERVICE_UNAVAILABLE.
    return !billingResult.isOk() &&
            (billingResult.responseCode == BillingClient.BillingResponseCode.OK ||
            billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
}
