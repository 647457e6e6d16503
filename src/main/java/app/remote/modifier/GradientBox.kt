/*
 * Draws an empty Box whose background is a gradient described by a component map. The colors are
 * resolved for the current theme, the gradient kind comes from "gradientType", and the coordinates
 * come from numeric entries that each have their own default. The outer modifier is extended from
 * the same map before the brush is applied.
 */
package app.remote.modifier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import app.color.ColorParser

@Composable
fun renderGradientBox(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {

    // Falls back to two built-in colors when no "colors" list is given
    val isDarkTheme = isDarkTheme()
    // The two-color fallback applies only when the lookup yields null; entries that resolveColor
    // maps to null are simply dropped.
    val colorList = mapComponentValue<List<String>>(componentMap, "colors")
        ?.mapNotNull { hexColorString ->
            ColorParser.resolveColor(hexColorString, isDarkTheme)
        } ?: listOf(Color.Black, Color.White)

    // "type" names the component itself, so the gradient's kind is read from "gradientType". A
    // missing or non-string value falls back to "Vertical", and an unknown name gets a
    // full-height vertical gradient that ignores the given coordinates.
    val type = mapComponentValue(componentMap, "gradientType", "Vertical") as? String ?: "Vertical"

    // Any Number, such as Int or Double, is converted to Float, and a value of any other type
    // falls back to the same default passed to the lookup.
    val startX = (mapComponentValue(componentMap, "startX", 0f) as? Number)?.toFloat() ?: 0f
    val startY = (mapComponentValue(componentMap, "startY", 0f) as? Number)?.toFloat() ?: 0f
    val endX = (mapComponentValue(componentMap, "endX", 0f) as? Number)?.toFloat() ?: 0f
    // Positive infinity tells Compose gradients to extend to the far edge, so the defaults span
    // the full height.
    val endY = (mapComponentValue(componentMap, "endY", Float.POSITIVE_INFINITY) as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
    val centerX = (mapComponentValue(componentMap, "centerX", 0.5f) as? Number)?.toFloat() ?: 0.5f
    val centerY = (mapComponentValue(componentMap, "centerY", 0.5f) as? Number)?.toFloat() ?: 0.5f

    val radius = (mapComponentValue(componentMap, "radius", 100f) as? Number)?.toFloat() ?: 100f

    val boxModifier = modifier.mapModifier(
        componentMap = componentMap,
        applyPadding = false
    )

    val brush = when (type) {
        "Linear" -> {
            // With the default coordinates, the start is (0, 0) and the end is (0, infinity),
            // giving a top-to-bottom gradient.
            Brush.linearGradient(colorList,
                start = Offset(startX,startY), end = Offset(endX,endY))
        }
        "Vertical" -> {
            Brush.verticalGradient(startY = startY, endY = endY, colors = colorList,)
        }
        "Radial" -> {
            Brush.radialGradient(colorList,center = Offset(centerX, centerY),radius = radius,)
        }
        "Horizontal" -> {
            Brush.horizontalGradient(startX = startX, endX = endX, colors = colorList)
        }
        "Sweep" -> {
            // Sweep gradients ignore radius and the start and end values.
            Brush.sweepGradient(colors = colorList, center = Offset(centerX, centerY))
        }
        else -> { Brush.verticalGradient(colorList) }
    }


    // The background brush fills whatever bounds boxModifier gives this otherwise empty Box.
    Box(modifier = boxModifier.background(brush))
}
