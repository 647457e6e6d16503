package midenex

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.remote.modifier.DynamicLayoutWithVariables
import layouts.LayoutWithVariables

/**
 * The server-driven paywall: renders the layout with the offer's price as the variable "price"
 * ("{price}" in the layout). A button whose onClick is "close" calls onCloseButtonClick; one whose
 * onClick is "purchase" calls onCtaButtonClick with the hosting activity.
 */
@Composable
fun PremiumJsonView(
    layoutWithVariables: LayoutWithVariables,
    priceText: String,
    onCloseButtonClick: () -> Unit,
    onCtaButtonClick: (Activity) -> Unit,
) {
    // Null when the composition is not hosted by an activity. A "purchase" event is then ignored.
    val activity = LocalActivity.current
    DynamicLayoutWithVariables(
        layoutWithVariables,
        globalVariables = mapOf("price" to mapOf("value" to priceText)),
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        onEvent = { event ->
            when (event) {
                "close" -> onCloseButtonClick()
                "purchase" -> activity?.let(onCtaButtonClick)
            }
        },
    )
}
