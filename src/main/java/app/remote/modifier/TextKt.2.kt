package app.remote.modifier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.color.ColorParser
import app.util.MapLookup

// Runs the text composable again for the same component when its scope recomposes.
@Composable
fun styledText(
    componentMap: Map<String, Any>,
    modifier: Modifier,
) {
    Text(componentMap, modifier)
}

/**
 * Delegates to writeStateValue, so both names write the same MutableState.
 */
internal fun assignStateValue(
    state: MutableState<FontFamily>,
    value: FontFamily,
) {
    writeStateValue(state, value)
}

internal fun readStateValue(state: MutableState<FontFamily>): FontFamily = state.value

internal fun writeStateValue(
    state: MutableState<FontFamily>,
    value: FontFamily,
) {
    // Writing the state value notifies Compose, so readers of this state recompose with the new
    // font family.
    state.value = value
}

fun buildTextStyle(
    styleMap: Map<String, Any>?,
    isDarkTheme: Boolean,
): androidx.compose.ui.text.TextStyle? {
    // A missing style map yields no style at all rather than a TextStyle with every field
    // unspecified, so callers can tell "no style" apart from "empty style".
    if (styleMap == null) return null
    // Only the map read sits inside runCatching. Errors thrown later, while resolving the value,
    // are not caught here and leave buildTextStyle.
    val color =
        runCatching { styleMap["color"] }
            .onFailure { println("Error: ${it.message} - color") }
            .getOrNull()
            .let {
                // A value written as "{name}" is looked up in the style's "variables" map.
                val res =
                    if ((it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true) {
                        // Strips the surrounding braces, so "{primary}" becomes "primary". A value
                        // of "{}" gives an empty name.
                        val variableName = it.substring(1, it.lastIndex)
                        val resolvedColor =
                            if (variableName.contains("#")) {
                                // Names containing "#" require "variables" to be present and to be
                                // a map. The cast is unchecked, so anything else throws out of
                                // this function.
                                VariableResolver.resolveVariable(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                // Plain names tolerate a missing or non-map "variables" entry by
                                // searching an empty map instead.
                                MapLookup.findValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        // A variable that resolves to anything other than a String becomes null,
                        // and the color ends up as Color.Unspecified.
                        resolvedColor as? String
                    } else {
                        it as? String
                    }
                // The last argument is the result of "color".startsWith("gradient"), which is
                // always false. The same holds for every key in this function.
                res?.let { color ->
                    val font =
                        VariableResolver.resolveGradient<String>(
                            color,
                            styleMap,
                            "color".startsWith("gradient"),
                        )

                    font
                }
            }

    val fontSize =
        runCatching { styleMap["fontSize"] }
            .onFailure { println("Error: ${it.message} - fontSize") }
            .getOrNull()
            .let {
                val res =
                    when {
                        (it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true -> {
                            // Same brace stripping as for color: "{body}" gives "body".
                            val variableName = it.substring(1, it.lastIndex)
                            val resolvedSize =
                                if (variableName.contains("#")) {
                                    VariableResolver.resolveVariable(
                                        styleMap["variables"] as Map<String, Any?>,
                                        variableName,
                                    )
                                } else {
                                    MapLookup.findValue(
                                        styleMap["variables"] as? Map<String, Any>
                                            ?: emptyMap(),
                                        variableName,
                                    )
                                }
                            // A Number is widened or narrowed to Float, so an Int 16 becomes 16f.
                            // Other types, including a string like "16", give null.
                            when (resolvedSize) {
                                is Number -> resolvedSize.toFloat()
                                else -> resolvedSize as? Float
                            }
                        }
                        // A literal number is accepted directly, with no variable lookup. A string
                        // that is not wrapped in braces produces no size at all.
                        it is Number -> it.toFloat()
                        else -> it as? Float
                    }
                // The size passes through the gradient resolver as a Float. A null size skips it
                // entirely.
                res?.let { size ->
                    val font =
                        VariableResolver.resolveGradient<Float>(
                            size,
                            styleMap,
                            "fontSize".startsWith("gradient"),
                        )
                    font
                }
            }

    val fontWeight =
        runCatching { styleMap["fontWeight"] }
            .onFailure { println("Error: ${it.message} - fontWeight") }
            .getOrNull()
            .let {
                val res =
                    if ((it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true) {
                        val variableName = it.substring(1, it.lastIndex)
                        val resolvedWeight =
                            if (variableName.contains("#")) {
                                VariableResolver.resolveVariable(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                MapLookup.findValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        // A weight resolved from a variable must be a String. Numeric weights from
                        // variables are discarded here before parseFontWeight sees them.
                        resolvedWeight as? String
                    } else {
                        it as? String
                    }

                res?.let { weight ->
                    val font =
                        VariableResolver.resolveGradient<String>(
                            weight,
                            styleMap,
                            "fontWeight".startsWith("gradient"),
                        )
                    font
                }
            }

    val fontStyle =
        runCatching { styleMap["fontStyle"] }
            .onFailure { println("Error: ${it.message} - fontStyle") }
            .getOrNull()
            .let {
                val res =
                    if ((it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true) {
                        val variableName = it.substring(1, it.lastIndex)
                        val resolvedStyle =
                            if (variableName.contains("#")) {
                                VariableResolver.resolveVariable(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                MapLookup.findValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        // Non-String style values resolve to null and are handed on to
                        // parseFontStyle as null.
                        resolvedStyle as? String
                    } else {
                        it as? String
                    }
                res?.let { style ->
                    val font =
                        VariableResolver.resolveGradient<String>(
                            style,
                            styleMap,
                            "fontStyle".startsWith("gradient"),
                        )
                    font
                }
            }

    val textDecoration =
        runCatching { styleMap["textDecoration"] }
            .onFailure { println("Error: ${it.message} - textDecoration") }
            .getOrNull()
            .let {
                val res =
                    if ((it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true) {
                        val variableName = it.substring(1, it.lastIndex)
                        val resolvedDecoration =
                            if (variableName.contains("#")) {
                                VariableResolver.resolveVariable(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                MapLookup.findValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        // Non-String decoration values resolve to null and are handed on to
                        // parseTextDecoration as null.
                        resolvedDecoration as? String
                    } else {
                        it as? String
                    }
                res?.let { decoration ->
                    val font =
                        VariableResolver.resolveGradient<String>(
                            decoration,
                            styleMap,
                            "textDecoration".startsWith("gradient"),
                        )
                    font
                }
            }
    // Each field that resolved to null falls back to its unspecified form. Color and font size use
    // the explicit Unspecified constants; weight, style and decoration depend on what the parse
    // functions return for null.
    return androidx.compose.ui.text.TextStyle(
        color =
            color?.let { ColorParser.resolveColor(it, isDarkTheme) } ?: Color.Unspecified,
        fontSize = fontSize?.sp ?: TextUnit.Unspecified,
        fontWeight = parseFontWeight(fontWeight),
        fontStyle = parseFontStyle(fontStyle),
        textDecoration = parseTextDecoration(textDecoration),
    )
}
