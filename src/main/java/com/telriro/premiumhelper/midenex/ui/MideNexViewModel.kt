/*
 * Turns a server-provided layout and the loaded paywall offers into one UI state for a paywall
 * screen. Arguments read from the SavedStateHandle configure a state holder from
 * VmDelegateProvider. Its offer flow is combined with LayoutManager's layout flow, and the
 * resulting state carries close and purchase callbacks that call back into that holder. The
 * companion factory takes the layout manager from PremiumHelper.
 */
package com.telriro.premiumhelper.midenex.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.OneTimeOffer
import premium.delegate.LaunchType
import premium.delegate.PaywallArgs
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import layout.LayoutManager
import app.premium.ui.ResultState
import app.premium.ui.PremiumOffersCoordinator
import logging.Logger
import kotlin.reflect.KClass
import provider.VmDelegateProvider
import pricing.PriceFormatter

class MideNexViewModel(
    private val application: Application,
    private val savedStateHandle: SavedStateHandle,
    private val layoutManager: LayoutManager,
    private val premiumOffersCoordinator: PremiumOffersCoordinator = PremiumOffersCoordinator(
        context = application,
        priceFormatter = PriceFormatter(application),
        configuration = PremiumHelper.getInstance().configuration
    ),
    private val oneTimeOffer: OneTimeOffer = PremiumHelper.getInstance().oneTimeOffer,
    vmDelegateProvider: VmDelegateProvider = VmDelegateProvider(PremiumHelper.getInstance().configuration, application)
) : ViewModel() {

    /**
     * Property initializers run in order, so the holder exists before isStartLikePro and uiState
     * below read from it.
     */
    val stateHolder = vmDelegateProvider.provide(
        viewModelScope,
        PaywallArgs.fromSavedStateHandle(savedStateHandle)
    )

    /**
     * Passed to both the offer SKU lookup and the offer detail mapping, so a START_LIKE_PRO launch
     * changes which offers load and how they are described.
     */
    val isStartLikePro: Boolean = stateHolder.launchType == LaunchType.START_LIKE_PRO

    init {
        Logger.d("[SERVER_DRIVEN] init, ${hashCode()}")
    }

    private val oneTimeOfferAvailable = lazy { oneTimeOffer.isAvailable() }

    /**
     * With SharingStarted.Eagerly the combined flow is collected as soon as the view model is
     * built, so onStart fires and offers start loading at once. Loading stays the value until both
     * the offer flow and the layout flow have emitted, because combine waits for one value from
     * each.
     */
    internal val uiState: StateFlow<MideNexViewState> = combine(
        stateHolder.offerState
            .onStart {
                // Loads the offers once the state starts being collected
                stateHolder.loadOffers(
                    skuProvider = { premiumOffersCoordinator.getOfferSkus(false, isStartLikePro) },
                    uiMapper = { products -> premiumOffersCoordinator.buildOfferDetails(products, false, isStartLikePro) })
            },
        layoutManager.layout
    ) { offerState, layoutState ->
        Logger.d("[SERVER_DRIVEN] uiState: $offerState, layoutState.variables: ${layoutState?.variables}")
        when {
            // A layout yields a screen even while offers are loading or have failed; the price
            // text comes only from a ResultState.Success and is otherwise an empty string.
            layoutState != null -> {
                MideNexViewState.PremiumJsonViewState(
                    layoutState,
                    (offerState as? ResultState.Success)?.data?.priceText.orEmpty(),
                    { stateHolder.onClose() },
                    { activity ->
                        val selectedProduct = stateHolder.getOfferList().firstOrNull()
                        // With no selected product the purchase callback closes the paywall
                        // instead of purchasing.
                        if (selectedProduct != null) {
                            // The purchase callback always buys the first entry of the holder's
                            // offer list.
                            stateHolder.purchase(selectedProduct, activity)
                        } else
                            stateHolder.onClose()
                    }
                )
            }

            else -> {
                Logger.w("[SERVER_DRIVEN] layoutState is null")
                // A missing layout ends the screen rather than leaving it stuck in Loading.
                MideNexViewState.Finish
            }
        }

    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        initialValue = MideNexViewState.Loading
    )

    companion object {

        fun createFactory(
            context: Context
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Uses the application context. requireNotNull throws IllegalArgumentException when
            // PremiumHelper has no layout manager, so this factory never builds the view model
            // without one.
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
                return MideNexViewModel(
                    context.applicationContext as Application,
                    extras.createSavedStateHandle(),
                    requireNotNull(PremiumHelper.getInstance().layoutManager)
                ) as T
            }
        }
    }
}
