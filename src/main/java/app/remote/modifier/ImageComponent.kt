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
    // A failed read is only logged, and the value is then treated as absent (null).
    val tmpResult = runCatching { componentMap["src"] }
    tmpResult.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - src")
    }
    // The flag passed to resolveValue below is the literal test "src".startsWith("gradient"),
    // which is always false.
    val _src = tmpResult.getOrNull()
    // A value written as "{path}" is looked up in the map's variables
    val src = (if (_src is String && _src.startsWith("{") && _src.endsWith("}")) {
        // Strip the braces: "{user.name}" becomes the path "user.name", and "{}" gives an empty
        // path.
        val path = _src.substring(1, _src.lastIndex)
        val resolved = if (path.contains("#"))
            // A path containing "#" needs a "variables" map here. Unlike the other branch there is
            // no empty-map fallback, so a missing map throws.
            resolveExpression(componentMap["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        resolved as? String
    } else {
        _src as? String
    })?.let { resolveValue(it, componentMap, "src".startsWith("gradient")) } as String?

    val tmpResult_1 = runCatching { componentMap["contentDescription"] }
    tmpResult_1.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - contentDescription")
    }
    val _contentDescription = tmpResult_1.getOrNull()
    val contentDescription = (if (_contentDescription is String && _contentDescription.startsWith("{") && _contentDescription.endsWith("}")) {
        val path = _contentDescription.substring(1, _contentDescription.lastIndex)
        val resolved = if (path.contains("#"))
            resolveExpression(componentMap["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        resolved as? String
    } else {
        _contentDescription as? String
    })?.let { resolveValue(it, componentMap, "contentDescription".startsWith("gradient")) } as String?

    val tmpResult_2 = runCatching { componentMap["contentScale"] }
    tmpResult_2.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - contentScale")
    }
    var _contentScale = tmpResult_2.getOrNull()
    // The default applies only when the key is absent. An explicit null or a non-string value
    // still ends as "Fit" through the fallbacks below.
    if (_contentScale == null && !componentMap.containsKey("contentScale")) {
        _contentScale = "Fit"
    }
    val contentScale = (if (_contentScale is String && _contentScale.startsWith("{") && _contentScale.endsWith("}")) {
        val path = _contentScale.substring(1, _contentScale.lastIndex)
        val resolved = if (path.contains("#"))
            resolveExpression(componentMap["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        resolved as? String ?: "Fit"
    } else {
        _contentScale as? String ?: "Fit"
    }).let { resolveValue(it, componentMap, "contentScale".startsWith("gradient")) }
    // Names match case-sensitively, so anything unrecognised, such as "fit", becomes Fit.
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


    // A null filter draws the image untinted.
    val tintFilter:ColorFilter? = createTintFromMap(componentMap, isDarkTheme())
    AsyncImage(src, contentDescription, modifier = modifier.mapModifier(componentMap), contentScale = convertedContentScale, colorFilter = tintFilter)
}

/**
 * Builds a tint from the "tint" sub-map. An explicit "color" wins. Otherwise the
 * LocalContentColor value is used unless it is Color.Unspecified. With neither, or with no tint
 * map at all, this returns null.
 */
@Composable
public fun createTintFromMap(map:Map<String,Any?>, isDarkTheme: Boolean): ColorFilter? {
    val tmpResult = runCatching { map["tint"] }
    tmpResult.exceptionOrNull()?.let { error ->
        println("Error: " + error.message + " - tint")
    }
    val _tintMap = tmpResult.getOrNull()
    val tintMap = (if (_tintMap is String && _tintMap.startsWith("{") && _tintMap.endsWith("}")) {
        val path = _tintMap.substring(1, _tintMap.lastIndex)
        val resolved = if (path.contains("#"))
            resolveExpression(map["variables"] as Map<String, Any?>, path)
        else
            getVariableValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        resolved as? Map<String, Any?>
    } else {
        _tintMap as? Map<String, Any?>
    })?.let { resolveValue(it, map, "tint".startsWith("gradient")) } as Map<String, Any?>?
    return tintMap?.let {
        val tmpResult_1 = runCatching { tintMap["color"] }
        tmpResult_1.exceptionOrNull()?.let { error ->
            println("Error: " + error.message + " - color")
        }
        val _colorKey = tmpResult_1.getOrNull()
        val colorKey = (if (_colorKey is String && _colorKey.startsWith("{") && _colorKey.endsWith("}")) {
            val path = _colorKey.substring(1, _colorKey.lastIndex)
            val resolved = if (path.contains("#"))
                // Placeholders inside the tint resolve against the tint map's own "variables", not
                // the component's.
                resolveExpression(tintMap["variables"] as Map<String, Any?>, path)
            else
                getVariableValue(tintMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
            resolved as? String
        } else {
            _colorKey as? String
        })?.let { resolveValue(it, tintMap, "color".startsWith("gradient")) } as String?

        val tmpResult_2 = runCatching { tintMap["blendMode"] }
        tmpResult_2.exceptionOrNull()?.let { error ->
            println("Error: " + error.message + " - blendMode")
        }
        var _blendMode = tmpResult_2.getOrNull()
        // Same rule as contentScale: "SrcIn" is the default for a missing key, and the fallbacks
        // below give "SrcIn" for null or non-string values.
        if (_blendMode == null && !tintMap.containsKey("blendMode")) {
            _blendMode = "SrcIn"
        }
        val blendMode = (if (_blendMode is String && _blendMode.startsWith("{") && _blendMode.endsWith("}")) {
            val path = _blendMode.substring(1, _blendMode.lastIndex)
            val resolved = if (path.contains("#"))
                resolveExpression(tintMap["variables"] as Map<String, Any?>, path)
            else
                getVariableValue(tintMap["variables"] as? Map<String, Any?> ?: emptyMap(), path)
            resolved as? String ?: "SrcIn"
        } else {
            _blendMode as? String ?: "SrcIn"
        }).let { resolveValue(it, tintMap, "blendMode".startsWith("gradient")) }
        val startColor = LocalContentColor.current
        if(colorKey != null) ColorFilter.tint(ColorParser.resolveColor(colorKey, isDarkTheme), toBlendMode(blendMode))
        else if(startColor != Color.Unspecified) ColorFilter.tint(startColor, toBlendMode(blendMode))
        else null
    }
}
/**
 * Names are case-sensitive and follow the BlendMode constant names, except that the key
 * "HardLight" maps to Hardlight. Unknown names fall back to SrcIn, which is also the default when
 * blendMode is missing.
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
