/*
 * Drives a star-rating dialog with two outputs: a StateFlow of star and button flags that the
 * selectStar methods rewrite, and a buffered channel of one-shot events that the screen collects.
 * Support addresses come from configuration when the instance is built, and the source comes
 * lazily from saved state. onRate, rateInStore and cancel each queue an event and report
 * analytics. logRateEvent sends at most one bundle per instance, so whichever of those runs first
 * decides the reported action.
 */
package rate.dialog

import analytics.RateUsTracking
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.telriro.premiumhelper.PremiumHelper
import com.norsaro.speedometergps.R.string as StringResIds
import config.ConfigKeys
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import logging.Logger

@Suppress("StaticFieldLeak")
internal class RateViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * A buffered channel keeps events queued until the screen starts collecting; receiveAsFlow
     * hands each event to a single collector.
     */
    private val events = Channel<RateUiEvent>(Channel.BUFFERED)
    val eventFlow: Flow<RateUiEvent> = events.receiveAsFlow()

    /**
     * Resolved on the first getRateSource call, which happens inside logRateEvent.
     */
    private val savedSource: String by lazy {
        readRateSource(savedStateHandle)
    }

    private val configuration = PremiumHelper.getInstance().configuration

    private val supportEmail: String = configuration.get(ConfigKeys.PH_SUPPORT_EMAIL)
    private val supportVipEmail: String = configuration.get(ConfigKeys.PH_SUPPORT_VIP_EMAIL)
    /**
     * True when either address is blank. Then the support header uses the no-support text and
     * onRate does nothing.
     */
    private val noSupportEmail: Boolean = supportEmail.isBlank() || supportVipEmail.isBlank()

    /**
     * Starting state: no star selected, support button hidden, store button shown but disabled
     * until five stars are picked.
     */
    private val uiState = MutableStateFlow(
        RateUiState(
            star1Selected = false,
            star2Selected = false,
            star3Selected = false,
            star4Selected = false,
            star5Selected = false,
            showSupportButton = false,
            supportButtonText = if (noSupportEmail) StringResIds.headerNoSupport else StringResIds.headerWithSupport,
            showStoreButton = true,
            storeButtonEnabled = false
        )
    )

    val uiStateFlow = uiState.asStateFlow()

    /**
     * Set only by rateInStore. onRate leaves it false, so cancel still reports NONE after a
     * support rating.
     */
    private var rated: Boolean = false

    init {
        PremiumHelper.getInstance().analytics.onRateUsShown()
    }

    fun getUiState(): StateFlow<RateUiState> = uiStateFlow

    fun cancel() {
        logRateEvent("cancel")
        // For example, rateInStore followed by cancel completes with DIALOG, while cancel alone
        // completes with NONE.
        val rateUI = if (rated) {
            RateResult.RateUi.DIALOG
        } else {
            RateResult.RateUi.NONE
        }
        events.trySend(RateUiEvent.FlowCompleted(rateUI))
    }

    fun getEvents(): Flow<RateUiEvent> = eventFlow

    fun getRateSource(): String = savedSource

    // The grade is the highest selected star, 0 when none is selected.
    fun getGrade(): Int {
        return when {
            uiStateFlow.value.star5Selected -> 5
            uiStateFlow.value.star4Selected -> 4
            uiStateFlow.value.star3Selected -> 3
            uiStateFlow.value.star2Selected -> 2
            uiStateFlow.value.star1Selected -> 1
            else -> 0
        }
    }

    fun onRate() {
        // Leaves before queuing an event or logging anything, so with a blank address this call
        // has no effect.
        if (noSupportEmail) return

        events.trySend(RateUiEvent.SendToSupport(supportEmail, supportVipEmail))
        val grade = getGrade()
        logRateEvent("rate", grade)
        // Only five stars counts as positive; a grade of 4 sets rate_intent to negative.
        if (grade > 4) {
            PremiumHelper.getInstance().userProperties.setProperty("rate_intent", "positive")
            PremiumHelper.getInstance().analytics.onRateUsPositive()
        } else {
            PremiumHelper.getInstance().userProperties.setProperty("rate_intent", "negative")
        }
        RateUsTracking.onRated(PremiumHelper.getInstance().analytics)
    }

    /**
     * Does not check the star state, so the logged grade is whatever is selected at the time, and
     * may be 0.
     */
    fun rateInStore() {
        events.trySend(RateUiEvent.SendToGooglePlay())
        PremiumHelper.getInstance().userProperties.setProperty("rate_intent", "positive")
        logRateEvent("rate", grade = getGrade())
        PremiumHelper.getInstance().analytics.onRateUsPositive()
        RateUsTracking.onRated(PremiumHelper.getInstance().analytics)
        rated = true
    }

    /**
     * Once set, it is never reset. For example, after rateInStore logs "rate", a later cancel
     * sends no second bundle.
     */
    private var eventSent = false
    private fun logRateEvent(action: String, grade: Int = 0) {
        if (eventSent) return
        eventSent = true

        // The saved source already defaults to "unknown" when missing; this also covers a stored
        // blank value.
        val source = getRateSource().ifBlank { "unknown" }

        val bundle = bundleOf(
            "RateGrade" to grade,
            "RateDebug" to PremiumHelper.getInstance().isDebugMode(),
            "RateType" to "stars",
            "RateAction" to action,
            "RateSource" to source
        )
        Logger.tag("RateUs").d("Sending event: $bundle")
        PremiumHelper.getInstance().analytics.onRateUsEvent(bundle)
    }

    /**
     * The star methods set cumulative flags: star N turns on star1Selected through starNSelected.
     * The support button shows and the store button stays hidden until selectStar5.
     */
    fun selectStar1() {
        // update applies the copy against the latest state, so a concurrent change is not lost
        // between the read and the write.
        uiState.update { currentState ->
            currentState.copy(
                star1Selected = true,
                star2Selected = false,
                star3Selected = false,
                star4Selected = false,
                star5Selected = false,
                showSupportButton = true,
                showStoreButton = false,
                storeButtonEnabled = false
            )
        }
    }

    fun selectStar2() {
        uiState.update { currentState ->
            currentState.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = false,
                star4Selected = false,
                star5Selected = false,
                showSupportButton = true,
                showStoreButton = false,
                storeButtonEnabled = false
            )
        }
    }

    fun selectStar3() {
        uiState.update { currentState ->
            currentState.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = true,
                star4Selected = false,
                star5Selected = false,
                showSupportButton = true,
                showStoreButton = false,
                storeButtonEnabled = false
            )
        }
    }

    fun selectStar4() {
        uiState.update { currentState ->
            currentState.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = true,
                star4Selected = true,
                star5Selected = false,
                showSupportButton = true,
                showStoreButton = false,
                storeButtonEnabled = false
            )
        }
    }

    /**
     * Five stars: every star is on, the support button is hidden and the store button shown and enabled.
     */
    fun selectStar5() {
        uiState.update { currentState ->
            currentState.copy(
                star1Selected = true,
                star2Selected = true,
                star3Selected = true,
                star4Selected = true,
                star5Selected = true,
                showSupportButton = false,
                showStoreButton = true,
                storeButtonEnabled = true
            )
        }
    }

    companion object {
        private fun readRateSource(savedStateHandle: SavedStateHandle): String {
            // Gives "unknown" when the key is absent from the saved state.
            return savedStateHandle["rate_source"] ?: "unknown"
        }
    }
}
