package app.remote.modifier

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.color.ColorParser

// The scope of the Row, Column, Box or Button that renders the current children, for "weight".
val LocalParentScope: ProvidableCompositionLocal<Any?> = compositionLocalOf { null }

/**
 * Maps a component's layout entries onto the modifier: "weight" (inside a Row or Column),
 * "fillMaxWidth", "fillMaxHeight", "fillMaxSize", "width", "height" and "size" in dp, "background"
 * (a color, "#LIGHT|#DARK" allowed) and "padding" in dp on all sides.
 */
@Composable
fun Modifier.mapModifier(componentMap: Map<String, Any?>, applyPadding: Boolean = true): Modifier {
    val isDarkTheme = isDarkTheme()
    val scope = LocalParentScope.current
    var result = this
    // A weight applies only directly inside a Row or Column. Anywhere else the entry is dropped.
    mapComponentValue<Float>(componentMap, "weight")?.let { weight ->
        result = when (scope) {
            is RowScope -> with(scope) { result.weight(weight) }
            is ColumnScope -> with(scope) { result.weight(weight) }
            else -> result
        }
    }
    // The modifiers chain in this order, and an earlier size constraint wins over a later one. For
    // example, fillMaxSize overrides "width" or "height".
    if (mapComponentValue<Boolean>(componentMap, "fillMaxSize") == true) result = result.fillMaxSize()
    if (mapComponentValue<Boolean>(componentMap, "fillMaxWidth") == true) result = result.fillMaxWidth()
    if (mapComponentValue<Boolean>(componentMap, "fillMaxHeight") == true) result = result.fillMaxHeight()
    mapComponentValue<Float>(componentMap, "size")?.let { result = result.size(it.dp) }
    mapComponentValue<Float>(componentMap, "width")?.let { result = result.width(it.dp) }
    mapComponentValue<Float>(componentMap, "height")?.let { result = result.height(it.dp) }
    // The background comes before the padding, so the color also fills the padded area.
    mapComponentValue<String>(componentMap, "background")?.let {
        result = result.background(ColorParser.resolveColor(it, isDarkTheme))
    }
    // With applyPadding false the caller adds the padding itself, elsewhere in the chain.
    if (applyPadding) mapComponentValue<Float>(componentMap, "padding")?.let { result = result.padding(it.dp) }
    return result
}

/**
 * Adds "horizontalScroll" and "verticalScroll" (true to scroll) with the given states.
 */
fun Modifier.applyScrollModifiers(
    componentMap: Map<String, Any?>,
    horizontalState: () -> ScrollState,
    verticalState: () -> ScrollState,
): Modifier {
    var result = this
    // A state provider is invoked only when its entry is true, so an unused scroll state is never
    // created.
    if (mapComponentValue<Boolean>(componentMap, "horizontalScroll") == true) result = result.horizontalScroll(horizontalState())
    if (mapComponentValue<Boolean>(componentMap, "verticalScroll") == true) result = result.verticalScroll(verticalState())
    return result
}
