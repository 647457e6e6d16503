/*
 * Renders an image described by a string-keyed map through Coil's AsyncImage. Each property is
 * read from the map, and a string wrapped in braces is treated as a path into the map's
 * "variables" entry: paths containing "#" go to resolveExpression, others to getVariableValue, and
 * the value then passes through resolveValue. Content scale and blend mode names are matched to
 * Compose constants, falling back to Fit and SrcIn. createTintFromMap turns the optional "tint"
 * entry into a ColorFilter and uses toBlendMode for its blend mode.
 */
package app.remote.modifier

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import app.color.ColorParser
import androidx.compose.material3.LocalContentColor
import app.remote.getVariableValue
import app.remote.resolveExpression
import app.remote.resolveValue
import coil3.compose.AsyncImage

@Composable
public fun Image(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    // Each property read is wrapped in runCatching, so a map whose lookup throws only prints the
    // message and yields null for that property instead of failing composition.
    val srcResult = runCatching { componentMap["src"] }
    srcResult.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - src")
    }
    val rawSrc = srcResult.getOrNull()
    // A value written as "{path}" is looked up in the map's variables
    val src = (if (rawSrc is String && rawSrc.startsWith("{") && rawSrc.endsWith("}")) {
        // Strips the outer braces, so "{user.avatar}" gives the path "user.avatar".
        val path = rawSrc.substring(1, rawSrc.lastIndex)
        // Paths containing "#" go to resolveExpression. All other paths go to getVariableValue,
        // which receives an empty map when "variables" is missing or is not a map.
        val resolved = if (path.contains("#"))
            resolveExpression(componentMap["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        // A resolved value that is not a String leaves src null.
        resolved as? String
    } else {
        rawSrc as? String
    })?.let { resolveValue(it, componentMap, "src".startsWith("gradient")) }

    val contentDescriptionResult = runCatching { componentMap["contentDescription"] }
    contentDescriptionResult.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - contentDescription")
    }
    val rawContentDescription = contentDescriptionResult.getOrNull()
    val contentDescription = (if (rawContentDescription is String && rawContentDescription.startsWith("{") && rawContentDescription.endsWith("}")) {
        val path = rawContentDescription.substring(1, rawContentDescription.lastIndex)
        val resolved = if (path.contains("#"))
            resolveExpression(componentMap["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        resolved as? String
    } else {
        rawContentDescription as? String
    })?.let { resolveValue(it, componentMap, "contentDescription".startsWith("gradient")) }

    val contentScaleResult = runCatching { componentMap["contentScale"] }
    contentScaleResult.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - contentScale")
    }
    var rawContentScale = contentScaleResult.getOrNull()
    // "Fit" is filled in here only when the key is absent. A present null or a non-string value
    // also ends as "Fit" through the elvis fallbacks below.
    if (rawContentScale == null && !componentMap.containsKey("contentScale")) {
        rawContentScale = "Fit"
    }
    val contentScale = (if (rawContentScale is String && rawContentScale.startsWith("{") && rawContentScale.endsWith("}")) {
        val path = rawContentScale.substring(1, rawContentScale.lastIndex)
        val resolved = if (path.contains("#"))
            resolveExpression(componentMap["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        // A variable that resolves to a non-string also falls back to "Fit".
        resolved as? String ?: "Fit"
    } else {
        rawContentScale as? String ?: "Fit"
    }).let { resolveValue(it, componentMap, "contentScale".startsWith("gradient")) }
    // Matching is exact and case-sensitive, so "fit" or any unknown name becomes ContentScale.Fit.
    val convertedContentScale = when(contentScale) {
        "Inside" -> ContentScale.Inside
        "Fit" -> ContentScale.Fit
        "Crop" -> ContentScale.Crop
        "None" -> ContentScale.None
        "FillWidth" -> ContentScale.FillWidth
        "FillBounds" -> ContentScale.FillBounds
        "FillHeight" -> ContentScale.FillHeight
        else -> ContentScale.Fit
    }


    // The dark-theme flag is handed to the tint so that its color string can be resolved per theme
    // by ColorParser.
    val tintFilter:ColorFilter? = createTintFromMap(componentMap, isDarkTheme())
    // The caller's modifier is extended by mapModifier using the same component map.
    AsyncImage(src, contentDescription, modifier = modifier.mapModifier(componentMap), contentScale = convertedContentScale, colorFilter = tintFilter)
}

/**
 * Builds a tint from the "tint" sub-map. An explicit "color" wins. Otherwise the
 * LocalContentColor value is used unless it is Color.Unspecified. With neither, or with no tint
 * map at all, this returns null.
 */
@Composable
public fun createTintFromMap(map:Map<String,Any?>, isDarkTheme: Boolean): ColorFilter? {
    val tintResult = runCatching { map["tint"] }
    tintResult.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - tint")
    }
    val rawTint = tintResult.getOrNull()
    // The tint entry may be a map itself or a "{path}" string whose variable resolves to a map.
    // Anything else yields a null tint map and therefore no filter.
    val tintMap = (if (rawTint is String && rawTint.startsWith("{") && rawTint.endsWith("}")) {
        val path = rawTint.substring(1, rawTint.lastIndex)
        val resolved = if (path.contains("#"))
            resolveExpression(map["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        resolved as? Map<String, Any?>
    } else {
        rawTint as? Map<String, Any?>
    })?.let { resolveValue(it, map, "tint".startsWith("gradient")) }
    return tintMap?.let {
        val colorResult = runCatching { tintMap["color"] }
        colorResult.exceptionOrNull()?.let { error ->
            println("Error: " + error.message + " - color")
        }
        val rawTintColor = colorResult.getOrNull()
        val tintColor = (if (rawTintColor is String && rawTintColor.startsWith("{") && rawTintColor.endsWith("}")) {
            val path = rawTintColor.substring(1, rawTintColor.lastIndex)
            val resolved = if (path.contains("#"))
                // Color and blend-mode paths are looked up in the tint map's own "variables"
                // entry, not in the outer component map's.
                resolveExpression(tintMap["variables"] as Map<String, Any?>, path)
            else
                getVariableValue(tintMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
            resolved as? String
        } else {
            rawTintColor as? String
        })?.let { resolveValue(it, tintMap, "color".startsWith("gradient")) }

        val blendModeResult = runCatching { tintMap["blendMode"] }
        blendModeResult.exceptionOrNull()?.let { error ->
            println("Error: " + error.message + " - blendMode")
        }
        var rawBlendMode = blendModeResult.getOrNull()
        // SrcIn is filled in only when the key is absent. A present null or a non-string value
        // still ends as "SrcIn" through the fallbacks below.
        if (rawBlendMode == null && !tintMap.containsKey("blendMode")) {
            rawBlendMode = "SrcIn"
        }
        val blendMode = (if (rawBlendMode is String && rawBlendMode.startsWith("{") && rawBlendMode.endsWith("}")) {
            val path = rawBlendMode.substring(1, rawBlendMode.lastIndex)
            val resolved = if (path.contains("#"))
                resolveExpression(tintMap["variables"] as Map<String, Any?>, path)
            else
                getVariableValue(tintMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
            resolved as? String ?: "SrcIn"
        } else {
            rawBlendMode as? String ?: "SrcIn"
        }).let { resolveValue(it, tintMap, "blendMode".startsWith("gradient")) }
        // LocalContentColor is read only when a tint map exists. With no explicit color it
        // supplies the tint, so a tint map holding only "blendMode" set to "Multiply" multiplies
        // the image by the current content color.
        val contentColor = LocalContentColor.current
        // An explicit color string takes precedence over the content color and is parsed with the
        // theme flag before the filter is built.
        if(tintColor != null) ColorFilter.tint(ColorParser.resolveColor(tintColor, isDarkTheme), toBlendMode(blendMode))
        else if(contentColor != Color.Unspecified) ColorFilter.tint(contentColor, toBlendMode(blendMode))
        else null
    }
}
/**
 * Maps a blend-mode name to a Compose BlendMode by exact, case-sensitive match, returning SrcIn
 * for unknown names. "HardLight" maps to BlendMode.Hardlight, while the soft-light mode is matched
 * only by the spelling "Softlight".
 */
public fun toBlendMode(blendModeString:String): BlendMode {
    return when(blendModeString) {
        "Screen" -> BlendMode.Screen
        "SrcOut" -> BlendMode.SrcOut
        "ColorDodge" -> BlendMode.ColorDodge
        "DstAtop" -> BlendMode.DstAtop
        "DstOver" -> BlendMode.DstOver
        "Exclusion" -> BlendMode.Exclusion
        "Difference" -> BlendMode.Difference
        "Modulate" -> BlendMode.Modulate
        "ColorBurn" -> BlendMode.ColorBurn
        "SrcAtop" -> BlendMode.SrcAtop
        "SrcOver" -> BlendMode.SrcOver
        "Luminosity" -> BlendMode.Luminosity
        "Softlight" -> BlendMode.Softlight
        "Dst" -> BlendMode.Dst
        "Hue" -> BlendMode.Hue
        "Src" -> BlendMode.Src
        "Xor" -> BlendMode.Xor
        "Plus" -> BlendMode.Plus
        "Clear" -> BlendMode.Clear
        "Color" -> BlendMode.Color
        "DstIn" -> BlendMode.DstIn
        "SrcIn" -> BlendMode.SrcIn
        "Overlay" -> BlendMode.Overlay
        "Multiply" -> BlendMode.Multiply
        "HardLight" -> BlendMode.Hardlight
        "Saturation" -> BlendMode.Saturation
        "Lighten" -> BlendMode.Lighten
        "Darken" -> BlendMode.Darken
        "DstOut" -> BlendMode.DstOut
        else -> BlendMode.SrcIn
    }
}
