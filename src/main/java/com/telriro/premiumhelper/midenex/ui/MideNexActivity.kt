/*
 * Shows a Compose screen whose content is driven by a view model built from the application. That
 * view model's state flow chooses between a centered spinner, a layout with variables plus price
 * text and close and call-to-action handlers, or finishing the activity. The same view model's
 * state holder is handed to PremiumDelegateHost next to the content. Separately, each window focus
 * change re-applies fullscreen from a remote configuration flag.
 */
package com.telriro.premiumhelper.midenex.ui

import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import callbacks.ActivityCallbacks
import com.telriro.premiumhelper.PremiumHelper
import config.ConfigKeys
import display.FullscreenHelper
import hooks.ScreenHook
import logging.Logger
import monetization.PremiumDelegateHost
import midenex.PremiumJsonView

class MideNexActivity : AppCompatActivity(), ActivityCallbacks.Listener, ScreenHook {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the same instance across recompositions and configuration
            // changes, so building a new factory on each composition does not create a new view
            // model.
            val factory = MideNexViewModel.createFactory(application)
            val viewModel: MideNexViewModel = viewModel(factory = factory)
            // Collection runs only while the lifecycle is at least STARTED, and each new state
            // value recomposes this block.
            val uiState = viewModel.uiState.collectAsStateWithLifecycle().value
            val stateHolder = viewModel.stateHolder
            PremiumDelegateHost(
                activity = this,
                monetizationStateHolder = stateHolder,
                mode = PremiumDelegateHost.Mode.default(),
            )

            ContentView(uiState)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val config = PremiumHelper.getInstance().configuration
        // Bars are hidden only when the flag is on and the window has focus; for example, flag
        // true with focus false passes false and shows the bars again.
        val hideBars = config.get(ConfigKeys.PH_IS_PAYWALL_FULLSCREEN) && hasFocus
        FullscreenHelper.setFullscreen(this, hideBars)
    }

}

@Composable
private fun ContentView(uiState: MideNexViewState) {
    when (uiState) {
        is MideNexViewState.PremiumJsonViewState -> {
            PremiumJsonView(
                layoutWithVariables = uiState.layoutWithVariables,
                priceText = uiState.priceText,
                onCloseButtonClick = uiState.onCloseButtonClick,
                onCtaButtonClick = uiState.onCtaButtonClick,
            )
        }
        is MideNexViewState.Finish -> {
            val activity = LocalActivity.current
            // Keyed on the activity, so finish() runs once when this state is entered, not on
            // every recomposition; a null LocalActivity skips it.
            LaunchedEffect(activity) {
                if (activity != null) {
                    Logger.d("[SERVER_DRIVEN] No layout found for SDU, finishing")
                    activity.finish()
                }
            }
        }
        is MideNexViewState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
