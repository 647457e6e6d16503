/*
 * Backs a paywall view model: it loads product offers on the IO dispatcher, publishes them through
 * a state flow built by a caller-supplied mapper, and emits one-shot navigation events through a
 * buffered channel. loadOffers fills the shared offers list, which onClose and getOfferList read.
 * purchase logs analytics, runs the billing flow and calls onClose on success. onClose then
 * chooses a close or open-activity event based on the launch type. Only one purchase job is kept
 * at a time, because a new purchase cancels the previous one.
 */
package premium.delegate

import android.app.Activity
import app.billing.ProductResult
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.performance.PerformanceTracker
import pricing.PaywallType
import util.valueOrNull
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import logging.Logger
import theme.ThemeMode
import app.premium.ui.NavigationEvent
import app.premium.ui.ResultState
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("LongParameterList")
class PremiumVMDelegate<SS: Any>(
    private val scope: CoroutineScope,
    private val args: PaywallArgs,
    private val premiumHelper: PremiumHelper = PremiumHelper.getInstance(),
    private val performanceTracker: PerformanceTracker = PerformanceTracker.getInstance(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val paywallType: PaywallType = PaywallType.APP_DEFINED,
    private val layoutId: String? = null,
    private val screenMode: ThemeMode = ThemeMode.UNKNOWN,
) : PaywallDelegate<SS> {

    private var purchaseJob: Job? = null
    /**
     * START_LIKE_PRO always reports "onboarding". Other launch types use the argument's trigger,
     * or "relaunch" when that is null.
     */
    private val trigger: String =
        if (args.launchType == LaunchType.START_LIKE_PRO) "onboarding" else args.trigger ?: "relaunch"

    val launchType = args.launchType

    /**
     * Written by the IO coroutine in loadOffers and read by onClose and getOfferList, which may
     * run on other threads.
     */
    private val offers = CopyOnWriteArrayList<ProductResult>()

    /**
     * Moves to Success only when at least one offer loads. An empty result or an exception leaves
     * it at Loading.
     */
    private val uiState = MutableStateFlow<ResultState<SS>>(ResultState.Loading)
    override val offerState = uiState.asStateFlow()

    /**
     * The buffer lets trySend in onClose enqueue without suspending. Because of receiveAsFlow,
     * each event reaches only one collector.
     */
    private val _navigationEvents = Channel<NavigationEvent>(Channel.BUFFERED)

    override val navigationEvents = _navigationEvents.receiveAsFlow()

    init {
        if (args.launchType == LaunchType.START_LIKE_PRO) {
            premiumHelper.analytics.onStartLikePro()
        }
    }

    /**
     * The optional action runs before any navigation event is sent, whichever launch type applies.
     */
    fun onClose(onCloseAction: (() -> Unit)? = null) {
        onCloseAction?.invoke()
        when (args.launchType) {
            LaunchType.RELAUNCH -> {
                premiumHelper.sessionManager.markRelaunch()
                _navigationEvents.trySend(NavigationEvent.Close)
            }

            LaunchType.START_LIKE_PRO -> {
                premiumHelper.onboardingManager.markStartLikePro()
                // Purchase is reported available only when the first offer is a LoadedProduct with
                // non-null productDetails. An empty list gives false.
                val purchaseAvailable = getOfferList().firstOrNull()
                    .let { (it as? ProductResult.LoadedProduct)?.productDetails != null }
                premiumHelper.analytics.setPurchaseAvailable(purchaseAvailable)

                // With onboarding enabled the main activity opens, otherwise the intro activity.
                // If the chosen class is null, a plain Close is sent.
                val activityClass = when {
                    premiumHelper.isOnboardingEnabled -> premiumHelper.configuration.appConfig.mainActivityClass
                    else -> premiumHelper.configuration.appConfig.introActivityClass
                }

                activityClass?.let {
                    _navigationEvents.trySend(NavigationEvent.OpenActivity(it))
                } ?: _navigationEvents.trySend(NavigationEvent.Close)
            }
        }
    }

    fun loadOffers(
        skuProvider: suspend () -> List<String>,
        uiMapper: (List<ProductResult>) -> SS,
        onLoaded: (suspend () -> Unit)? = null,
    ) {
        // Any exception is logged and swallowed. The finally block stops the tracker even on
        // failure.
        scope.launch(ioDispatcher) {
            try {
                performanceTracker.start()
                val productsType = when(args.launchType){
                    LaunchType.START_LIKE_PRO -> "start_like_pro"
                    else -> "relaunch"
                }
                performanceTracker.setType(productsType)
                val skus = skuProvider.invoke()
                // Clearing happens only after skuProvider returns, so a throwing provider keeps
                // the previous offers. Between clear and addAll, readers see an empty list.
                offers.clear()
                val newProducts =
                    skus.mapNotNull { sku ->
                        val productResult = premiumHelper.loadProduct(sku).valueOrNull()
                        // A null result and a FailedProduct are both dropped with a warning, so a
                        // SKU list of three with one failure yields two offers.
                        if (productResult == null || productResult is ProductResult.FailedProduct) {
                            Logger.w("[PREMIUM_DELEGATE] failed to load offer for sku: $sku")
                            return@mapNotNull null
                        }
                        productResult
                    }
                offers.addAll(newProducts)

                if (offers.isNotEmpty()) {
                    // The first loaded offer sets the launch SKU (only for relaunch) and the
                    // firstOffer sent to analytics.
                    val product = offers.first()

                    if(args.launchType == LaunchType.RELAUNCH){
                        premiumHelper.analytics.setLaunchSku(product.sku)
                    }

                    uiState.value = ResultState.Success(uiMapper(getOfferList()))

                    premiumHelper.analytics.onOffersLoaded(
                        firstOffer = product.sku,
                        trigger = trigger,
                        paywallType = paywallType,
                        layoutId = layoutId,
                        screenMode = screenMode
                    )
                    // Runs only after Success is published, never on the empty path.
                    onLoaded?.invoke()
                } else {
                    Logger.i("[PREMIUM_DELEGATE] no offers fetched")
                }
            } catch (e: Exception) {
                Logger.e(e, "[PREMIUM_DELEGATE] exception")
            } finally {
                performanceTracker.stop()
            }
        }
    }

    fun purchase(offer: ProductResult, activity: Activity) {
        premiumHelper.analytics.onPurchaseStart(
            trigger = trigger,
            sku = offer.sku,
            paywallType = paywallType,
            layoutId = layoutId,
            screenMode = screenMode
        )

        // The start event is logged before this check, so a skipped offer with an empty SKU still
        // records a purchase start and then closes without billing.
        if(premiumHelper.configuration.isOfferSkipAllowed && offer.sku.isEmpty()){
            onClose()
            return
        }

        // Cancelling the previous job stops its result collection, so a stale flow cannot trigger
        // a second onClose.
        purchaseJob?.cancel()
        purchaseJob = scope.launch {
            premiumHelper.startPurchase(activity, offer).collect { result ->
                if (result.isSuccess) {
                    // Only the first purchase in a successful result is reported.
                    val purchaseInfo = result.purchases?.firstOrNull()
                    val orderId = purchaseInfo?.purchase?.orderId
                    premiumHelper.analytics.onPurchaseSuccess(
                        sku = offer.sku,
                        purchase = purchaseInfo,
                        orderId = orderId,
                        paywallType = paywallType,
                        layoutId = layoutId,
                        screenMode = screenMode
                    )

                    // onClose runs inside collect, so every later success result would close
                    // again.
                    onClose()
                } else {
                    premiumHelper.analytics.onPurchaseFailed(
                        sku = offer.sku,
                        responseCode = result.billingResult.responseCode,
                        error = result.billingResult.debugMessage,
                        paywallType = paywallType,
                        layoutId = layoutId,
                        screenMode = screenMode
                    )
                }
            }
        }
    }

    /**
     * Returns the live backing list, so callers see later loadOffers changes. Iteration works on a
     * snapshot.
     */
    fun getOfferList(): List<ProductResult> = offers

    companion object
}
