/*
 * Closed set of one-shot events the rate dialog acts on: open the store, contact support, or
 * report completion.
 */
package rate.dialog

internal sealed class RateUiEvent {
    data class SendToGooglePlay(val withDelay: Boolean = false) : RateUiEvent()
    data class SendToSupport(
        val supportEmail: String,
        val supportVipEmail: String,
    ) : RateUiEvent()

    data class FlowCompleted(val rateUi: RateResult.RateUi) : RateUiEvent()
}
