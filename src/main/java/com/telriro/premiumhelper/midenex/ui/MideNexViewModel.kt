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
import coordinator.PremiumCoordinator
import premium.delegate.LaunchType
import premium.delegate.PaywallArgs
import eu.a_2
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import layout.LayoutManager
import offers.OfferResult
import offers.PremiumOffersCoordinator
import provider.VmDelegateProvider
import repository.OffersRepository
import zn.f0_2

class MideNexViewModel(
    private val application: Application,
    private val savedStateHandle: SavedStateHandle,
    private val layoutManager: LayoutManager,
    private val premiumOffersCoordinator: PremiumOffersCoordinator = PremiumOffersCoordinator(
        context = application,
        offersRepository = OffersRepository(application),
        adConfiguration = PremiumHelper.getInstance().adConfiguration
    ),
    private val coordinator: PremiumCoordinator = PremiumHelper.getInstance().premiumCoordinator,
    vmDelegateProvider: VmDelegateProvider = VmDelegateProvider(PremiumHelper.getInstance().adConfiguration, application)
) : ViewModel() {

    /**
     * Arguments come from the saved state handle, so they survive process recreation as long as
     * the launching intent or bundle carried them.
     */
    val stateHolder = vmDelegateProvider.provide(
        viewModelScope,
        PaywallArgs.fromSavedStateHandle(savedStateHandle)
    )

    /**
     * Computed once from the launch arguments; both product id calculation and UI model building
     * depend on it.
     */
    val isStartLikePro: Boolean = stateHolder.startType == LaunchType.START_LIKE_PRO

    init {
        a_2.a.p("[SERVER_DRIVEN] init, ${hashCode()}")
    }

    private val premiumLazy = lazy { coordinator.isReady() }

    /**
     * The first collector triggers loadOffers through onStart; stateIn with Eagerly starts
     * collecting at construction, so offers load as soon as the view model is created.
     */
    val uiState: StateFlow<MideNexViewState> = combine(
        stateHolder.offerState
            .onStart {
                // Loads the offers once the state starts being collected
                stateHolder.loadOffers(
                    calculate = { premiumOffersCoordinator.getProductIds(false, isStartLikePro) },
                    uiBuilder = { skuDetails -> premiumOffersCoordinator.createUiModel(skuDetails, false, isStartLikePro) })
            },
        layoutManager.layout
    ) { uiState, layoutState ->
        a_2.a.a("[SERVER_DRIVEN] uiState: $uiState, layoutState.variables: ${layoutState?.variables}")
        // A null layout means nothing can be rendered, so the screen is told to finish rather than
        // wait.
        when {
            layoutState != null -> {
                // The price text is empty until the offer result is a Success; loading and error
                // states still render the layout.
                val uiJson = MideNexViewState.PremiumJsonViewState(
                    layoutState,
                    (uiState as? OfferResult.Success)?.value?.priceText.orEmpty(),
                    { stateHolder.reset() },
                    { activity ->
                        val selectedProduct = f0_2.o0(stateHolder.offerList)
                        // With no selected product the purchase callback resets the state holder
                        // instead of purchasing.
                        if (selectedProduct != null) {
                            stateHolder.purchase(selectedProduct, activity)
                        } else
                            stateHolder.reset()
                    }
                )
                uiJson
            }

            else -> {
                a_2.a.q("[SERVER_DRIVEN] layoutState is null")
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
            // The layout manager is required here; creation throws if PremiumHelper has none
            // configured.
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                return MideNexViewModel(
                    context.applicationContext as Application,
                    extras.createSavedStateHandle(),
                    requireNotNull(PremiumHelper.getInstance().layoutManager)
                ) as T
            }
        }
    }
}
