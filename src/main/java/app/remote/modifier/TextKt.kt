/*
 * Renders a text component described by a key/value map as a Compose Text. Text reads the map's
 * keys and picks the content: a ready AnnotatedString first, then one built from an "annotated"
 * template, then the plain "content" string. It layers styles in order: LocalTextStyle, then the
 * "textStyle" map converted by toTextStyle into TextStyleParams, then top-level keys such as
 * color, fontSize and fontWeight. The font family is loaded asynchronously through
 * FontFamilyHolder into Compose state. buildTemplatedText expands "@n{text}" placeholders into
 * link or styled spans, and buildTextStyle resolves each span's style map, where values may be
 * "{name}" variable references.
 */
package app.remote.modifier

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.color.ColorParser
import app.remote.getVariableValue
import app.remote.resolveExpression
import app.remote.resolveValue
import font.FontFamilyHolder

/**
 * Holds the optional style values read from a "textStyle" map. A null field means the map did not
 * set it, and Text then substitutes an Unspecified value or leaves the field null. fontFamily
 * holds only a family name, which Text loads asynchronously, not a resolved FontFamily.
 */
data class TextStyleParams(
    val background: Color? = null,
    val fontSize: TextUnit? = null,
    val fontWeight: FontWeight? = null,
    val fontStyle: FontStyle? = null,
    val fontSynthesis: FontSynthesis? = null,
    val letterSpacing: TextUnit? = null,
    val baselineShift: BaselineShift? = null,
    val color: Color? = null,
    val textDecoration: TextDecoration? = null,
    val shadow: Shadow? = null,
    val textAlign: TextAlign? = null,
    val textDirection: TextDirection? = null,
    val lineHeight: TextUnit? = null,
    val fontFamily: String? = null
)

/**
 * Reads display settings from componentMap on every composition and renders one material3 Text.
 * When a key is present at both levels, the top-level value overrides the same value from
 * "textStyle". The modifier is extended from the same map by mapModifier, and overflow comes from
 * OverflowMapper.
 */
@Composable
fun Text(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    /**
     * Read once and passed to every color resolution and to the template builder, so the colors of
     * both the style and the spans follow the current theme. It is also a key of the remembered
     * textStyle.
     */
    val isDarkTheme = isDarkTheme()

    val text = mapComponentValue<String>(
        componentMap = componentMap,
        name = "content"
    ).orEmpty()

    /**
     * A missing value becomes Int.MAX_VALUE further down, which leaves the line count unlimited.
     */
    val maxLines = mapComponentValue<Int>(componentMap, "maxLines")

    val annotatedStringContent = mapComponentValue<AnnotatedString>(
        componentMap = componentMap,
        name = "annotatedStringContent"
    )

    /**
     * Expected to hold a "content" template string and an "items" list, which are consumed by
     * buildTemplatedText below.
     */
    val templatedAnnotatedString = mapComponentValue<Map<String, Any>>(
        componentMap = componentMap,
        name = "annotated"
    )

    // A ready AnnotatedString wins; otherwise build one from the "annotated" template
    val finalAnnotated = if (annotatedStringContent == null) {
        val annotatedStringData = templatedAnnotatedString

        if (annotatedStringData != null) {
            val template = mapComponentValue<String>(
                componentMap = annotatedStringData,
                name = "content"
            ).orEmpty()

            // With no items, every placeholder index falls outside the list, so each placeholder
            // renders only its display text.
            val items = mapComponentValue<List<Map<String, Any>>>(
                componentMap = annotatedStringData,
                name = "items"
            ) ?: emptyList()

            // The template is not remembered, so the AnnotatedString is rebuilt on every
            // composition of this component.
            buildTemplatedText(
                content = template,
                items = items,
                isDarkTheme = isDarkTheme
            )
        } else {
            null
        }
    } else {
        annotatedStringContent
    }

    val textStyleMap = mapComponentValue<Map<String, Any?>>(
        componentMap = componentMap,
        name = "textStyle"
    )

    /**
     * Remembered for the lifetime of this composable, so each font load for this text goes through
     * the same holder instance.
     */
    val fontFamilyHolder = remember {
        FontFamilyHolder.create()
    }

    /**
     * Starts as null, so the text first renders with no font family set. The text recomposes with
     * the loaded family when the effect below writes this state.
     */
    var fontFamily by remember {
        mutableStateOf<FontFamily?>(null)
    }

    /**
     * Recomputed only when the style map or the theme changes, which keeps the color parsing out
     * of ordinary recompositions.
     */
    val textStyle = remember(textStyleMap, isDarkTheme) {
        textStyleMap?.let { toTextStyle(it, isDarkTheme) }
    }

    /**
     * With a textStyle present, each field it lacks is written as Unspecified or null instead of
     * being kept from LocalTextStyle.current. For example, a map holding only "color" clears the
     * inherited fontWeight.
     */
    val baseTextStyle = if (textStyle != null) {
        LocalTextStyle.current.copy(
            color = textStyle.color ?: Color.Unspecified,
            fontSize = textStyle.fontSize ?: TextUnit.Unspecified,
            fontWeight = textStyle.fontWeight,
            fontStyle = textStyle.fontStyle,
            fontSynthesis = textStyle.fontSynthesis,
            letterSpacing = textStyle.letterSpacing ?: TextUnit.Unspecified,
            baselineShift = textStyle.baselineShift,
            background = textStyle.background ?: Color.Unspecified,
            textDecoration = textStyle.textDecoration,
            shadow = textStyle.shadow,
            textAlign = textStyle.textAlign ?: TextAlign.Unspecified,
            textDirection = textStyle.textDirection ?: TextDirection.Unspecified,
            lineHeight = textStyle.lineHeight ?: TextUnit.Unspecified
        )
    } else {
        LocalTextStyle.current
    }

    /**
     * The top-level keys are read separately from "textStyle" and applied after it, so they win
     * where both are set.
     */
    val colorString = mapComponentValue<String>(
        componentMap = componentMap,
        name = "color"
    )
    val fontSize = mapComponentValue<Float>(
        componentMap = componentMap,
        name = "fontSize"
    )
    val fontWeightString = mapComponentValue<String>(
        componentMap = componentMap,
        name = "fontWeight"
    )
    val fontStyleString = mapComponentValue<String>(
        componentMap = componentMap,
        name = "fontStyle"
    )
    val textAlignString = mapComponentValue<String>(
        componentMap = componentMap,
        name = "textAlign"
    )
    val textDecorationString = mapComponentValue<String>(
        componentMap = componentMap,
        name = "textDecoration"
    )
    val fontFamilyString = mapComponentValue<String>(
        componentMap = componentMap,
        name = "fontFamily"
    )

    /**
     * Resolved against the theme, so one color string can yield different colors in dark and light
     * mode.
     */
    val color = colorString?.let { ColorParser.resolveColor(it, isDarkTheme) }

    val fontWeight = parseFontWeight(fontWeightString)

    /**
     * The top-level "fontFamily" takes precedence over the family name in textStyle.
     */
    val fontFamilyName = fontFamilyString ?: textStyle?.fontFamily

    /**
     * The effect is keyed on the family name and the top-level weight, so a change in either
     * loads the family again with the current weight.
     */
    LaunchedEffect(fontFamilyName, fontWeight) {
        // When the name becomes null the effect does nothing, so a family already loaded into
        // state stays in use.
        if (fontFamilyName != null) {
            // The weight to load is picked by precedence: the top-level weight, then the textStyle
            // weight, then Normal. For example, a textStyle weight of "Bold" with no top-level
            // weight loads the family at Bold.
            val loadWeight = fontWeight ?: textStyle?.fontWeight ?: FontWeight.Normal
            fontFamily = fontFamilyHolder.load(fontFamilyName, listOf(loadWeight))
        }
    }

    val fontStyle = parseFontStyle(fontStyleString)
    val textAlign = parseTextAlign(textAlignString)
    val textDecoration = parseTextDecoration(textDecorationString)

    /**
     * Top-level values replace the textStyle values when present; a missing top-level key keeps
     * the textStyle weight, style, decoration and alignment.
     */
    val styledTextStyle = baseTextStyle.copy(
        fontWeight = fontWeight ?: baseTextStyle.fontWeight,
        fontStyle = fontStyle ?: baseTextStyle.fontStyle,
        fontFamily = fontFamily,
        textDecoration = textDecoration ?: baseTextStyle.textDecoration,
        textAlign = textAlign ?: baseTextStyle.textAlign
    )
    /**
     * A top-level fontSize of 16 becomes 16.sp and replaces any size from textStyle or
     * LocalTextStyle.
     */
    val sizedTextStyle = if (fontSize != null) styledTextStyle.copy(fontSize = fontSize.sp) else styledTextStyle
    val finalTextStyle = if (color != null) sizedTextStyle.copy(color = color) else sizedTextStyle

    /**
     * An absent maxLines leaves the text unlimited rather than clamped.
     */
    val maxLineFinal = maxLines ?: Int.MAX_VALUE

    /**
     * A non-null annotated result wins over the plain "content" string. Both branches pass the
     * same style, color, alignment, font family and overflow.
     */
    if (finalAnnotated != null) {
        Text(
            text = finalAnnotated,
            modifier = modifier.mapModifier(componentMap),
            textAlign = finalTextStyle.textAlign,
            color = finalTextStyle.color,
            maxLines = maxLineFinal,
            overflow = OverflowMapper.parseOverflow(componentMap),
            fontFamily = finalTextStyle.fontFamily,
            style = finalTextStyle
        )
    } else {
        Text(
            text = text,
            modifier = modifier.mapModifier(componentMap),
            textAlign = finalTextStyle.textAlign,
            color = finalTextStyle.color,
            maxLines = maxLineFinal,
            overflow = OverflowMapper.parseOverflow(componentMap),
            fontFamily = finalTextStyle.fontFamily,
            style = finalTextStyle
        )
    }
}

/**
 * Converts a "textStyle" map into TextStyleParams, with each key read independently. A missing
 * key, or a string the matching parse function does not recognise, leaves that field null. Numeric
 * values are taken as sp, and colors are resolved for the given theme.
 */
fun toTextStyle(
    textStyleMap: Map<String, Any?>,
    isDarkTheme: Boolean
): TextStyleParams {
    val background = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "background"
    )?.let { ColorParser.resolveColor(it, isDarkTheme) }

    val fontSize = mapComponentValue<Float>(
        componentMap = textStyleMap,
        name = "fontSize"
    )

    // An unrecognised weight string yields null here, so Text falls back to the weight from
    // LocalTextStyle or the top level.
    val fontWeight = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "fontWeight"
    )?.let { parseFontWeight(it) }

    val fontStyle = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "fontStyle"
    )?.let { parseFontStyle(it) }

    val letterSpacing = mapComponentValue<Float>(
        componentMap = textStyleMap,
        name = "letterSpacing"
    )

    // The raw float is wrapped as a BaselineShift multiplier, so a value of 0.5 becomes
    // BaselineShift(0.5f).
    val baselineShift = mapComponentValue<Float>(
        componentMap = textStyleMap,
        name = "baselineShift"
    )

    val color = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "color"
    )?.let { ColorParser.resolveColor(it, isDarkTheme) }

    val textDecoration = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "textDecoration"
    )?.let { parseTextDecoration(it) }

    val shadow = null

    val textAlign = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "textAlign"
    )?.let { parseTextAlign(it) }

    val textDirection = null
    val lineHeight: Float? = null
    // Kept as a plain name; Text turns it into a FontFamily through FontFamilyHolder.
    val fontFamily = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "fontFamily"
    )

    // The float sizes are converted to sp here, so a fontSize of 12 becomes 12.sp and a
    // letterSpacing of 0.5 becomes 0.5.sp.
    return TextStyleParams(
        background = background,
        fontSize = fontSize?.sp,
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        fontSynthesis = null,
        letterSpacing = letterSpacing?.sp,
        baselineShift = baselineShift?.let { BaselineShift(it) },
        color = color,
        textDecoration = textDecoration,
        shadow = shadow,
        textAlign = textAlign,
        textDirection = textDirection,
        lineHeight = lineHeight?.sp,
        fontFamily = fontFamily
    )
}

// Runs the text composable again for the same component when its scope recomposes.
@Composable
fun styledText(
    componentMap: Map<String, Any>,
    modifier: Modifier,
) {
    Text(componentMap, modifier)
}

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
    state.value = value
}

/**
 * Builds a SpanStyle for one template span from a style map. Each of color, fontSize, fontWeight,
 * fontStyle and textDecoration goes through the same steps: read the raw entry, replace a "{name}"
 * reference with a value from the map's "variables" entry, then pass the result to resolveValue
 * with the style map as context. It returns null only when the map itself is null. Otherwise
 * fields that are missing or fail to parse become Unspecified or null.
 */
fun buildTextStyle(
    styleMap: Map<String, Any?>?,
    isDarkTheme: Boolean,
): SpanStyle? {
    if (styleMap == null) return null
    // A literal such as "#FF0000" goes straight to resolveValue. A reference such as "{primary}"
    // is first looked up among the variables, and the result is kept only if it is a String.
    val color =
        runCatching { styleMap["color"] }
            .onFailure { println("Error: ${it.message} - color") }
            .getOrNull()
            .let {
                // A value written as "{name}" is looked up in the style's "variables" map.
                val res =
                    if ((it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true) {
                        // The outer braces are stripped: for "{abc}" the length is 5 and lastIndex
                        // is 4, so substring(1, 4) gives "abc".
                        val variableName = it.substring(1, it.lastIndex)
                        val resolvedColor =
                            if (variableName.contains("#")) {
                                // A name containing "#" is treated as an expression and goes to
                                // resolveExpression. Any other name is a plain lookup done by
                                // getVariableValue, with an empty variables map when none is
                                // given.
                                resolveExpression(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                getVariableValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        resolvedColor as? String
                    } else {
                        it as? String
                    }
                // The third argument is the constant result of "color".startsWith("gradient"),
                // which is false. The same pattern gives false for every key in this file.
                res?.let { color ->
                    resolveValue<String>(
                        color,
                        styleMap,
                        "color".startsWith("gradient"),
                    )
                }
            }

    // Unlike the other keys, the size may arrive as any Number, and it is normalised to Float
    // before it is resolved.
    val fontSize =
        runCatching { styleMap["fontSize"] }
            .onFailure { println("Error: ${it.message} - fontSize") }
            .getOrNull()
            .let {
                val res =
                    when {
                        (it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true -> {
                            val variableName = it.substring(1, it.lastIndex)
                            val resolvedSize =
                                if (variableName.contains("#")) {
                                    resolveExpression(
                                        styleMap["variables"] as Map<String, Any?>,
                                        variableName,
                                    )
                                } else {
                                    getVariableValue(
                                        styleMap["variables"] as? Map<String, Any>
                                            ?: emptyMap(),
                                        variableName,
                                    )
                                }
                            // A variable that resolves to an Int 18 or a Double 18.0 becomes 18f.
                            // A non-numeric result becomes null, and the size is then left
                            // unspecified.
                            when (resolvedSize) {
                                is Number -> resolvedSize.toFloat()
                                else -> resolvedSize as? Float
                            }
                        }
                        // A literal Int 14 becomes 14f, while the String "14" fails the Float cast
                        // and yields no size.
                        it is Number -> it.toFloat()
                        else -> it as? Float
                    }
                res?.let { size ->
                    resolveValue<Float>(
                        size,
                        styleMap,
                        "fontSize".startsWith("gradient"),
                    )
                }
            }

    val fontWeight =
        runCatching { styleMap["fontWeight"] }
            .onFailure { println("Error: ${it.message} - fontWeight") }
            .getOrNull()
            .let {
                // Only string weights pass through, so "700" or "Bold" work, but a numeric 700
                // becomes null and parseFontWeight then returns null.
                val res =
                    if ((it as? String)?.startsWith("{") == true && (it as? String)?.endsWith("}") == true) {
                        val variableName = it.substring(1, it.lastIndex)
                        val resolvedWeight =
                            if (variableName.contains("#")) {
                                resolveExpression(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                getVariableValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        resolvedWeight as? String
                    } else {
                        it as? String
                    }

                res?.let { weight ->
                    resolveValue<String>(
                        weight,
                        styleMap,
                        "fontWeight".startsWith("gradient"),
                    )
                }
            }

    // The same reference steps as fontWeight. The final string must be exactly "Normal" or
    // "Italic" for parseFontStyle to match.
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
                                resolveExpression(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                getVariableValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        resolvedStyle as? String
                    } else {
                        it as? String
                    }
                res?.let { style ->
                    resolveValue<String>(
                        style,
                        styleMap,
                        "fontStyle".startsWith("gradient"),
                    )
                }
            }

    // The final string may hold several space-separated decorations, which parseTextDecoration
    // combines.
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
                                resolveExpression(
                                    styleMap["variables"] as Map<String, Any?>,
                                    variableName,
                                )
                            } else {
                                getVariableValue(
                                    styleMap["variables"] as? Map<String, Any>
                                        ?: emptyMap(),
                                    variableName,
                                )
                            }
                        resolvedDecoration as? String
                    } else {
                        it as? String
                    }
                res?.let { decoration ->
                    resolveValue<String>(
                        decoration,
                        styleMap,
                        "textDecoration".startsWith("gradient"),
                    )
                }
            }
    // Parsing happens only here, after the variables are resolved. A reference to "Bold" therefore
    // ends as FontWeight.Bold, and the color is resolved for the current theme.
    return SpanStyle(
        color =
            color?.let { ColorParser.resolveColor(it, isDarkTheme) } ?: Color.Unspecified,
        fontSize = fontSize?.sp ?: TextUnit.Unspecified,
        fontWeight = parseFontWeight(fontWeight),
        fontStyle = parseFontStyle(fontStyle),
        textDecoration = parseTextDecoration(textDecoration),
    )
}

/**
 * Matching is exact and case-sensitive, so "italic" returns null and the caller keeps its own
 * style.
 */
fun parseFontStyle(fontStyle: String?): FontStyle? {
    return when (fontStyle) {
        "Normal" -> FontStyle.Normal
        "Italic" -> FontStyle.Italic
        else -> null
    }
}

/**
 * Accepts the W-name, the bare number and the descriptive name for each weight. Pairs such as
 * "700" and "Bold" map to the same FontWeight value. Any other string, including lowercase names
 * or numbers outside 100..900 steps, returns null.
 */
fun parseFontWeight(fontWeight: String?): FontWeight? {
    return when (fontWeight) {
        "W100", "100" -> FontWeight.W100
        "Thin" -> FontWeight.Thin
        "W200", "200" -> FontWeight.W200
        "ExtraLight" -> FontWeight.ExtraLight
        "W300", "300" -> FontWeight.W300
        "Light" -> FontWeight.Light
        "W400", "400" -> FontWeight.W400
        "Normal" -> FontWeight.Normal
        "W500", "500" -> FontWeight.W500
        "Medium" -> FontWeight.Medium
        "W600", "600" -> FontWeight.W600
        "SemiBold" -> FontWeight.SemiBold
        "W700", "700" -> FontWeight.W700
        "Bold" -> FontWeight.Bold
        "W800", "800" -> FontWeight.W800
        "ExtraBold" -> FontWeight.ExtraBold
        "W900", "900" -> FontWeight.W900
        "Black" -> FontWeight.Black
        else -> null
    }
}

fun buildTemplatedText(
    content: String,
    items: List<Map<String, Any?>>,
    isDarkTheme: Boolean,
): AnnotatedString {
    // Group 1 is the digits and group 2 is one or more characters other than "}". So "@1{}" does
    // not match and stays literal, and display text cannot contain a closing brace.
    val placeholderRegex = Regex("@(\\d+)\\{([^}]+)\\}")
    val placeholderMatches = placeholderRegex.findAll(content).toList()

    return buildAnnotatedString {
        var lastProcessedIndex = 0

        placeholderMatches.forEach { placeholderMatch ->
            // Append text before placeholder
            val precedingText = content.substring(lastProcessedIndex, placeholderMatch.range.first)
            // Copies the literal text between the previous placeholder's end and this match's
            // start. The text may be empty when two placeholders are adjacent.
            append(precedingText)

            // Extract placeholder components
            val referenceIndexText = placeholderMatch.groupValues[1]
            // This is the text the reader sees. The item decides only its link or style, never its
            // wording.
            val displayText = placeholderMatch.groupValues[2]

            // Parse the 1-based reference index, -1 when it is invalid
            val itemIndex = referenceIndexText
                .toIntOrNull()
                ?.takeIf { it >= 1 }
                ?.minus(1)
                ?: -1

            // Process valid placeholder items
            if (itemIndex in items.indices) {
                // For "Read @1{terms}" with two items, "1" becomes index 0. Then "@3{x}" gives
                // index 2, which is outside the list, and "@0{x}" gives -1 through takeIf; both
                // render plain "x".
                val currentItem = items[itemIndex]

                val parsedUrl = runCatching { currentItem["url"] }
                    .onFailure { throwable ->
                        println("Error: ${throwable.message} - url")
                    }
                    .getOrNull()

                // The raw "url" value, or the result of resolving a "{name}" reference in it, is
                // kept only if it is a Map. That map is then passed through resolveValue with the
                // item as context.
                val resolvedUrl = (when {
                    // Handle variable reference
                    parsedUrl is String && parsedUrl.startsWith("{") && parsedUrl.endsWith("}") -> {
                        val placeholder = parsedUrl.substring(1, parsedUrl.length - 1)
                        if (placeholder.contains("#")) {
                            resolveExpression(currentItem["variables"] as Map<String, Any?>, placeholder)
                        } else {
                            val vars = currentItem["variables"] as? Map<String, Any?> ?: emptyMap()
                            getVariableValue(
                                vars,
                                placeholder
                            )
                        }
                    }
                    // Use the raw value if no variable reference found
                    else -> parsedUrl
                } as? Map<String, Any?>)
                    ?.let { resolveValue(it, currentItem, "url".startsWith("gradient")) } as Map<String, Any?>?

                // Process text content placeholders
                val parsedText = runCatching { currentItem["text"] }
                    .onFailure { throwable ->
                        println("Error: ${throwable.message} - text")
                    }
                    .getOrNull()

                // Resolved in the same way as the url entry. It is used only when no url map was
                // found.
                val resolvedText = (when {
                    // Handle variable reference in text
                    parsedText is String && parsedText.startsWith("{") && parsedText.endsWith("}") -> {
                        val placeholder = parsedText.substring(1, parsedText.length - 1)
                        if (placeholder.contains("#")) {
                            resolveExpression(currentItem["variables"] as Map<String, Any?>, placeholder)
                        } else {
                            val vars = currentItem["variables"] as? Map<String, Any?> ?: emptyMap()
                            getVariableValue(
                                vars,
                                placeholder
                            )
                        }
                    }
                    // Use the raw value if no variable reference found
                    else -> parsedText
                } as? Map<String, Any?>)
                    ?.let { resolveValue(it, currentItem, "text".startsWith("gradient")) } as Map<String, Any?>?

                when {
                    // Link with value and style
                    resolvedUrl != null -> {
                        // The link target is read from the url map's "value" entry, which may
                        // itself be a "{name}" reference into the url map's own "variables".
                        var resolvedValue = runCatching { resolvedUrl["value"] }
                            .onFailure { throwable ->
                                println("Error: ${throwable.message} - value")
                            }
                            .getOrNull()

                        resolvedValue = when {
                            // Handle variable reference in value
                            resolvedValue is String && resolvedValue.startsWith("{") && resolvedValue.endsWith("}") -> {
                                val placeholder = resolvedValue.substring(1, resolvedValue.length - 1)
                                if (placeholder.contains("#")) {
                                    resolveExpression(resolvedUrl["variables"] as Map<String, Any?>, placeholder)
                                } else {
                                    val vars = (resolvedUrl["variables"] as? Map<String, Any?> ?: emptyMap())
                                    getVariableValue(
                                        vars,
                                        placeholder
                                    )
                                }
                            }
                            // Use the raw value if no variable reference found
                            else -> resolvedValue
                        } as? String

                        // A non-String value, or a value missing after resolution, leaves linkUrl
                        // null. The span below is still added as a link annotation.
                        val linkUrl = resolvedValue?.let {
                            resolveValue(it, resolvedUrl, "value".startsWith("gradient"))
                        } as String?

                        var resolvedStyle = runCatching { resolvedUrl["style"] }
                            .onFailure { throwable ->
                                println("Error: ${throwable.message} - style")
                            }
                            .getOrNull()

                        resolvedStyle = when {
                            // Handle variable reference in style
                            resolvedStyle is String && resolvedStyle.startsWith("{") && resolvedStyle.endsWith("}") -> {
                                val placeholder = resolvedStyle.substring(1, resolvedStyle.length - 1)
                                if (placeholder.contains("#")) {
                                    resolveExpression(resolvedUrl["variables"] as Map<String, Any?>, placeholder)
                                } else {
                                    val vars = resolvedUrl["variables"] as? Map<String, Any?> ?: emptyMap()
                                    getVariableValue(
                                        vars,
                                        placeholder
                                    )
                                }
                            }
                            // Use the raw style if no variable reference found
                            else -> resolvedStyle
                        } as? Map<String, Any?>

                        // When the url map has no usable "style" map, buildTextStyle receives null
                        // and returns null. The link then gets a default SpanStyle below.
                        val linkSpanStyle = buildTextStyle(
                            resolvedStyle?.let {
                                resolveValue(it, resolvedUrl, "style".startsWith("gradient"))
                            } as Map<String, Any?>?,
                            isDarkTheme
                        )

                        // The display text is wrapped in a URL link annotation, so the link styles
                        // apply only to that placeholder's text.
                        withLink(
                            LinkAnnotation.Url(
                                linkUrl ?: "",
                                TextLinkStyles(style = linkSpanStyle ?: SpanStyle())
                            )
                        ) {
                            append(displayText)
                        }
                    }

                    // Styled text without a link
                    resolvedText != null -> {
                        // A "style" entry inside the text map is resolved with the text map's own
                        // "variables", not the item's.
                        var textStyleValue =
                            runCatching { resolvedText["style"] }
                                .onFailure { throwable ->
                                    println("Error: ${throwable.message} - style")
                                }
                                .getOrNull()

                        textStyleValue = when {
                            // Handle variable reference in style
                            textStyleValue is String && textStyleValue.startsWith("{") && textStyleValue.endsWith("}") -> {
                                val placeholder = textStyleValue.substring(1, textStyleValue.length - 1)
                                if (placeholder.contains("#")) {
                                    resolveExpression(resolvedText["variables"] as Map<String, Any?>, placeholder)
                                } else {
                                    val vars = resolvedText["variables"] as? Map<String, Any?> ?: emptyMap()
                                    getVariableValue(
                                        vars, placeholder
                                    )
                                }
                            }
                            // Use the raw style if no variable reference found
                            else -> textStyleValue
                        } as? Map<String, Any?>

                        val textStyleMap = textStyleValue?.let {
                            // Resolve style variables if present
                            resolveValue(it, resolvedText, "style".startsWith("gradient"))
                        } as Map<String, Any?>?

                        val textSpanStyle = buildTextStyle(textStyleMap, isDarkTheme)

                        // The result is null only when no style map resolved, and the display text
                        // is then appended unstyled. If an item resolves neither a url map nor a
                        // text map, no branch of the when runs and its display text is not
                        // appended.
                        if (textSpanStyle != null) {
                            withStyle(textSpanStyle) {
                                append(displayText)
                            }
                        } else {
                            append(displayText)
                        }
                    }
                }
            } else {
                // For invalid placeholders, append the display text
                append(displayText)
            }

            // Match ranges are inclusive, so adding one moves past the closing brace. For "Hi
            // @1{x}!" the match spans 3..7 and the next copy starts at 8.
            lastProcessedIndex = placeholderMatch.range.last + 1
        }

        // Append any remaining text after last placeholder
        if (lastProcessedIndex < content.length) {
            // Copies the trailing text after the last placeholder, or the whole content when
            // nothing matched.
            append(content.substring(lastProcessedIndex))
        }
    }
}

/**
 * Exact, case-sensitive names. Start and End follow the layout direction, while Left and Right do
 * not. Any other string returns null so callers keep their own alignment.
 */
fun parseTextAlign(textAlign: String?): TextAlign? {
    return when (textAlign) {
        "Start" -> TextAlign.Start
        "Center" -> TextAlign.Center
        "End" -> TextAlign.End
        "Justify" -> TextAlign.Justify
        "Left" -> TextAlign.Left
        "Right" -> TextAlign.Right
        else -> null
    }
}

/**
 * Splits on single spaces and keeps only the tokens "underline" and "line-through". Unknown
 * tokens, different capitalisation and the empty tokens left by double spaces are dropped.
 */
fun parseTextDecoration(textDecoration: String?): TextDecoration? {
    val spaceSeparator = " "
    val splitDecoration = textDecoration?.split(spaceSeparator).orEmpty()
    val listDecoration = splitDecoration.mapNotNull { splitText ->
        when (splitText) {
            "line-through" -> TextDecoration.LineThrough
            "underline" -> TextDecoration.Underline
            else -> null
        }
    }

    // "underline line-through" yields both decorations combined into one value. Null input, or
    // input with no recognised token, yields null.
    return if (listDecoration.isEmpty()) null else TextDecoration.combine(listDecoration)
}
