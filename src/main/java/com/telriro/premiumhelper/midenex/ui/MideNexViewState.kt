/*
 * Lists the three states MideNexActivity renders: a loading spinner, the layout with its price and
 * click handlers, or a signal to close.
 */
package com.telriro.premiumhelper.midenex.ui

import android.app.Activity
import layouts.LayoutWithVariables

internal sealed interface MideNexViewState {
    object Loading : MideNexViewState

    data class PremiumJsonViewState(
        val layoutWithVariables: LayoutWithVariables,
        val priceText: String,
        val onCloseButtonClick: () -> Unit,
        val onCtaButtonClick: (Activity) -> Unit,
    ) : MideNexViewState

    object Finish : MideNexViewState
}
