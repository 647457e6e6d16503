/*
 * Drives the premium screen. On construction it asks offersLoader to fetch the SKUs chosen by
 * premiumOffersCoordinator and maps the result through the coordinator into the UI state. In
 * one-time-offer mode it then starts a one-day countdown, whose text is published through
 * timerText. Offer state and navigation pass straight through from offersLoader, and purchases use
 * the first loaded offer.
 */
package app.premium.ui

import android.app.Activity
import android.app.Application
import android.os.CountDownTimer
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.billing.ProductResult
import com.norsaro.speedometergps.R
import com.telriro.premiumhelper.PremiumHelper
import config.ConfigKeys
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import premium.delegate.LaunchType
import premium.delegate.PaywallArgs
import premium.delegate.PaywallDelegate
import premium.delegate.PremiumVMDelegate
import pricing.PaywallType
import pricing.PriceFormatter
import theme.ContrastChecker
import theme.getThemeMode

/**
 * Base for premium screens. It loads offers, runs the one-time-offer countdown and starts
 * purchases, and subclasses may override the title and the close.
 */
abstract class PremiumViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
    val premiumOffersCoordinator: PremiumOffersCoordinator =
        PremiumOffersCoordinator(
            context = application,
            priceFormatter = PriceFormatter(application),
            configuration = PremiumHelper.getInstance().configuration
        )
) : AndroidViewModel(application), PaywallDelegate<PhPremiumUiSuccess> {

    // Must be ready before offersLoader, which reads it through getTitleResId()
    private val isOneTimeOfferAvailableLazy = lazy { checkOneTimeOfferAvailable() }

    /**
     * Lazy, so the PremiumHelper check runs once per instance and later changes in availability
     * are not seen.
     */
    fun isOneTimeOfferAvailable(): Boolean = isOneTimeOfferAvailableLazy.value

    // Also read by getTitleResId() while offersLoader is built, so it is set first.
    private val startLikeProFlag: Boolean = PaywallArgs.fromSavedStateHandle(savedStateHandle).launchType == LaunchType.START_LIKE_PRO

    /**
     * layoutId is the title resource's name, so it follows whichever title getTitleResId() picks.
     */
    private val offersLoader: PremiumVMDelegate<PhPremiumUiSuccess> = PremiumVMDelegate(
        scope = viewModelScope,
        args = PaywallArgs.fromSavedStateHandle(savedStateHandle),
        paywallType = PaywallType.DEFAULT,
        layoutId = application.resources.getResourceName(getTitleResId()),
        screenMode = application.getThemeMode()
    )

    override val offerState: StateFlow<ResultState<PhPremiumUiSuccess>>
        get() = offersLoader.offerState

    override val navigationEvents: Flow<NavigationEvent>
        get() = offersLoader.navigationEvents

    /**
     * OffersCountdownTimer writes this on each tick; the UI reads timerText, the read-only view of
     * it.
     */
    val mutableTimerText: MutableStateFlow<String?> = MutableStateFlow(null)
    /**
     * Non-null while a timer runs; startCountdown uses it as its guard, and
     * OffersCountdownTimer.onFinish resets it.
     */
    internal var countDownTimer: CountDownTimer? = null
    val timerText: StateFlow<String?> = mutableTimerText.asStateFlow()

    init {

        // skuProvider and uiMapper both go through premiumOffersCoordinator with the same mode
        // flags, so the SKU list and its mapping agree.
        offersLoader.loadOffers(
            skuProvider = {
                premiumOffersCoordinator.getOfferSkus(
                    isOneTimeOfferAvailable = isOneTimeOfferAvailable(),
                    isStartLikeAPro = isStartLikeAPro()
                )
            },
            uiMapper = { result: List<ProductResult> ->
                buildOffers(
                    result,
                )
            },
            onLoaded = {
                onOffersLoaded()
            }
        )
    }

    private fun buildOffers(
        offers: List<ProductResult>,
    ): PhPremiumUiSuccess {
        return premiumOffersCoordinator.buildOfferDetails(offers, isOneTimeOfferAvailable(), startLikeProFlag)
    }

    private fun checkOneTimeOfferAvailable() = PremiumHelper.getInstance().oneTimeOffer.isAvailable()

    /**
     * This is the same condition the coordinator uses for one-time mode, so the timer runs only
     * while one-time prices are shown.
     */
    suspend fun onOffersLoaded() {
        if (isOneTimeOfferAvailable() && !isStartLikeAPro()) {
            // The timer is created and its ticks update mutableTimerText on the main thread.
            withContext(Dispatchers.Main.immediate) {
                startCountdown()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops ticks from writing the timer text once the view model is gone.
        countDownTimer?.cancel()
    }

    @LayoutRes
    fun getContentView(): Int = R.layout.activity_premium

    @StringRes
    open fun getTitleResId(): Int {
        return when {
            // Start-like-pro wins: when it and a one-time offer both hold, the start-like-pro
            // title is used.
            isStartLikeAPro() -> PremiumHelper.getInstance().configuration.getStartLikeProTitleResId()
            isOneTimeOfferAvailable() -> PremiumHelper.getInstance().configuration.getOneTimeOfferTitleResId()
            else -> PremiumHelper.getInstance().configuration.getMainTitleResId()
        }
    }

    fun isStartLikeAPro() = startLikeProFlag

    /**
     * OffersCountdownTimer also calls this when the countdown ends; the no-op action leaves extra
     * closing work to overrides.
     */
    open fun close() {
        offersLoader.onClose(onCloseAction = ::emptyAction)
    }

    private fun emptyAction() {}

    fun startPurchase(activity: Activity) {
        // Index 0 is the main offer, given the getOfferSkus order; with nothing loaded the call
        // returns silently.
        val offer = offersLoader.getOfferList().firstOrNull() ?: return
        offersLoader.purchase(offer, activity)
    }

    fun checkContrast(activity: AppCompatActivity) {
        val premiumHelper = PremiumHelper.getInstance()
        if (premiumHelper.isContrastCheckerEnabled() && premiumHelper.configuration.get(ConfigKeys.PH_ENABLE_CONTRAST_CHECKER)) {
            ContrastChecker().verifyActivityContrast(activity)
        }
    }

    fun startCountdown() {
        // Repeat calls keep the running timer instead of starting a second one.
        if (countDownTimer != null) {
            return
        }

        PremiumHelper.getInstance().oneTimeOffer.ensureCountdownStarted()
        // The offer stays open for one day from the stored countdown start
        val offerDurationMs = TimeUnit.DAYS.toMillis(1)
        // Example: a countdown started 5 hours ago leaves 86,400,000 − 18,000,000 = 68,400,000 ms,
        // shown as 19:00:00. Once the day is over, the value is zero or negative, and
        // CountDownTimer calls onFinish at once, which closes the screen.
        val timeLeft = PremiumHelper.getInstance().runtimeConfiguration.countdownStartTimestampMs + offerDurationMs - System.currentTimeMillis()

        val timer = OffersCountdownTimer(timeLeft, this)
        // Stored before start() so that an immediate onFinish clears this field and is not
        // overwritten by the finished timer.
        countDownTimer = timer
        timer.start()
    }
}
