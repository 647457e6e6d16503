/*
 * Consent outcomes, each fixed to whether ads may be requested afterward.
 */
package consent

sealed class ConsentResult(val canRequestAds: Boolean) {

    data object NotRequired : ConsentResult(true)

    data object Obtained : ConsentResult(true)

    data object Required : ConsentResult(false)

    data object Unknown : ConsentResult(false)
}
