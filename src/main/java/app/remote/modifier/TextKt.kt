package app.remote.modifier

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.color.ColorParser
import font.FontFamilyHolder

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

@Composable
fun Text(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    val isDarkTheme = currentDarkTheme()

    val text = mapComponentValue<String>(
        componentMap = componentMap,
        name = "content"
    ).orEmpty()

    val maxLines = mapComponentValue<Int>(componentMap, "maxLines")

    val annotatedStringContent = mapComponentValue<AnnotatedString>(
        componentMap = componentMap,
        name = "annotatedStringContent"
    )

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

            val items = mapComponentValue<List<Map<String, Any>>>(
                componentMap = annotatedStringData,
                name = "items"
            ) ?: emptyList()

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

    val composition = remember {
        FontFamilyHolder.create()
    }

    var fontFamily by remember {
        mutableStateOf<FontFamily?>(null)
    }

    /**
     * Keyed on the map and the theme so that theme-dependent colors are resolved again when dark
     * mode toggles.
     */
    val textStyle = remember(textStyleMap, isDarkTheme) {
        textStyleMap?.let { toTextStyle(it, isDarkTheme) }
    }

    /**
     * Null fields become Unspecified, so the corresponding values are inherited from
     * LocalTextStyle rather than forced to a concrete value.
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

    val color = colorString?.let { ColorParser.resolveColor(it, isDarkTheme) }

    val fontWeight = parseFontWeight(fontWeightString)

    val fontFamilyTextStyle = textStyle
    val variableFontFamilyString = fontFamilyString ?: textStyle?.fontFamily

    /**
     * The effect is keyed only on the family name. A change in weight alone does not reload the
     * family, and the weight sampled when the effect starts is the one passed to load.
     */
    LaunchedEffect(variableFontFamilyString) {
        if (variableFontFamilyString != null) {
            val loadWeight = fontWeight ?: fontFamilyTextStyle?.fontWeight ?: FontWeight.Normal
            // fontFamily stays null until load returns, so the first frames draw with the
            // inherited family. If the name later becomes null, the previously loaded family is
            // kept.
            fontFamily = composition.load(variableFontFamilyString, listOf(loadWeight))
        }
    }

    val fontStyle = parseFontStyle(fontStyleString)
    val textAlign = parseTextAlign(textAlignString)
    val textDecoration = parseTextDecoration(textDecorationString)

    /**
     * These top-level values always replace the textStyle values. parseFontWeight and
     * parseFontStyle never return null, so a textStyle weight or style is overwritten by Normal
     * when the top-level key is missing.
     */
    val styledTextStyle = baseTextStyle.copy(
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        fontFamily = fontFamily,
        textDecoration = textDecoration,
        textAlign = textAlign ?: TextAlign.Unspecified
    )
    /**
     * fontSize and color from the top-level map win over textStyle, but only when present, so the
     * base values survive otherwise.
     */
    val sizedTextStyle = if (fontSize != null) styledTextStyle.copy(fontSize = fontSize.sp) else styledTextStyle
    val finalTextStyle = if (color != null) sizedTextStyle.copy(color = color) else sizedTextStyle

    /**
     * With no "maxLines", the line count is effectively unlimited.
     */
    val maxLineFinal = maxLines ?: Int.MAX_VALUE

    /**
     * When annotated text exists, plain "content" is ignored entirely.
     */
    if (finalAnnotated != null) {
        Text(
            text = finalAnnotated,
            modifier = modifier.mapModifier(componentMap),
            textAlign = finalTextStyle.textAlign,
            color = finalTextStyle.color,
            maxLines = maxLineFinal,
            overflow = Overflow.fromMap(componentMap),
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
            overflow = Overflow.fromMap(componentMap),
            fontFamily = finalTextStyle.fontFamily,
            style = finalTextStyle
        )
    }
}

/**
 * Converts a nested "textStyle" map into optional style fields. Missing keys stay null; shadow,
 * textDirection, lineHeight and fontSynthesis are always null here.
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

    // Unlike the top-level read, a missing key here stays null, because the parser runs only on a
    // present value.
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

    // The value is passed directly as the BaselineShift multiplier. For example, 0.5 shifts the
    // baseline by half the font's size.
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
    val fontFamily = mapComponentValue<String>(
        componentMap = textStyleMap,
        name = "fontFamily"
    )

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

/**
 * Unrecognised or null input maps to Normal, so the result is never null despite the nullable
 * type. "black" maps to ExtraBold, not Black.
 */
fun parseFontWeight(fontWeight: String?): FontWeight? =
    when (fontWeight) {
        "bold" -> FontWeight.Bold
        "medium" -> FontWeight.Medium
        "semibold", "semi-bold" -> FontWeight.SemiBold
        "lighter", "light" -> FontWeight.Light
        "thin" -> FontWeight.Thin
        "extralight", "extra-light" -> FontWeight.ExtraLight
        "normal" -> FontWeight.Normal
        "extrabold", "black", "extra-bold", "ultra-bold" -> FontWeight.ExtraBold
        else -> FontWeight.Normal
    }

fun parseFontStyle(fontStyle: String?): FontStyle =
    when (fontStyle) {
        "italic" -> FontStyle.Italic
        "normal" -> FontStyle.Normal
        else -> FontStyle.Normal
    }

/**
 * Unrecognised or null input gives Unspecified, never null.
 */
fun parseTextAlign(textAlign: String?): TextAlign? =
    when (textAlign) {
        "center" -> TextAlign.Center
        "end" -> TextAlign.End
        "justify" -> TextAlign.Justify
        "left" -> TextAlign.Left
        "right" -> TextAlign.Right
        "start" -> TextAlign.Start
        else -> TextAlign.Unspecified
    }

/**
 * Accepts space-separated values such as "underline line-through" and combines them. Unknown words
 * are skipped; returns null when nothing matched, including for null or empty input.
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

    // TextDecoration.combine merges the decorations, so both lines are drawn together.
    return if (listDecoration.isEmpty()) null else TextDecoration.combine(listDecoration)
}

fun buildTemplatedText(
    content: String,
    items: List<Map<String, Any>>,
    isDarkTheme: Boolean
): AnnotatedString? {
    // Splitting on ":" removes every colon, so no token can equal ":" and the filter never drops
    // anything. A template like "Hi :{a}: there" yields tokens "Hi ", "{a}", " there".
    val tokens = content.split(":").filterNot { it == ":" }

    // Literal text between placeholders is always resolved from "#FFFFFF" through the theme-aware
    // parser, whatever the surrounding style's color is.
    val baseColor = ColorParser.resolveColor("#FFFFFF", isDarkTheme)

    return buildAnnotatedString {
        tokens.forEachIndexed { index, token ->
            if (token.startsWith("{") && token.endsWith("}")) {
                // Items are looked up by the token's position in the whole token list, not by how
                // many placeholders came before it. In "Hi :{a}:", the placeholder is token 1, so
                // it reads items[1]; if there is no item at that index, the span is empty.
                val colorToken = items.getOrNull(index).orEmpty()
                val color = colorToken["color"].asGenericString()?.let {
                    ColorParser.resolveColor(it, isDarkTheme)
                } ?: Color.Unspecified
                withStyle(
                    SpanStyle(
                        color = color
                    )
                ) {
                    append(items.getOrNull(index).orEmpty()["text"].asGenericString().orEmpty())
                }
            } else {
                withStyle(
                    SpanStyle(
                        color = baseColor
                    )
                ) {
                    append(token)
                }
            }
        }
    }
}
