/*
 * Applies a SpanStyle's attributes to a StyledTextPaint and returns a SpanStyle holding only the
 * letter spacing, background and baseline shift that still need a span, or null. applyTextStyle
 * sets size, typeface, decoration, font features, geometric transform, color, shadow, alignment,
 * direction and letter spacing on the paint, then delegates to createSpanStyle for the remainder.
 * applyTextMotion separately sets the subpixel and linear text flags and the hinting.
 */
package text.span

import android.graphics.Typeface
import android.text.TextPaint
import geometry.Shadow
import graphics.Color
import text.decoration.TextDecoration
import text.font.FontFamily
import text.font.FontStyle
import text.font.FontSynthesis
import text.font.FontWeight
import text.model.SpanStyle
import text.paint.StyledTextPaint
import text.style.BaselineShift
import text.style.TextGeometricTransform
import text.style.TextMotion
import text.style.TextMotion.Linearity
import unit.Density
import unit.TextUnit
import unit.TextUnitType

internal fun StyledTextPaint.applyTextStyle(
    style: SpanStyle,
    resolveTypeface: (FontFamily?, FontWeight?, FontStyle?, FontSynthesis?) -> Typeface,
    density: Density,
    requiresLetterSpacing: Boolean
): SpanStyle? {

    // Sp sets an absolute size and Em scales the paint's current size, e.g. 14px with 1.5em gives
    // 21px; other unit types leave textSize unchanged.
    when (style.fontSize.type) {
        TextUnitType.Sp -> {
            textSize = density.toPx(style.fontSize)
        }
        TextUnitType.Em -> {
            textSize *= style.fontSize.value
        }
        else -> {
            // nothing
        }
    }
    if (style.hasTypefaceAttributes()) {
        // A missing weight or style defaults to Normal and missing synthesis to All; the family
        // may stay null.
        typeface = resolveTypeface(
            style.fontFamily,
            style.fontWeight ?: FontWeight.Normal,
            style.fontStyle ?: FontStyle.Normal,
            style.fontSynthesis ?: FontSynthesis.All
        )
    }
    if (style.textDecoration != null && style.textDecoration != TextDecoration.None) {
        TextDecorationApplier.apply(this, style.textDecoration)
    }
    if (style.fontFeatureSettings != null && style.fontFeatureSettings != "") {
        fontFeatureSettings = style.fontFeatureSettings
    }
    // Scale multiplies and skew adds, so both compose with the values the paint already holds.
    if (style.textGeometricTransform != null && style.textGeometricTransform != TextGeometricTransform.None) {
        textScaleX *= style.textGeometricTransform.scaleX;
        textSkewX += style.textGeometricTransform.skewX;
    }

    setColor(style.color)
    setShadow(style.shadow, Shadow.Offset.Zero, style.blurRadius)
    setTextDecoration(style.textDecorationLine)
    setTextAlign(style.textAlign)
    setTextDirection(style.textDirection)

    // Paint letter spacing is in ems, so an Sp value is divided by the scaled text size: textSize
    // 20px, textScaleX 1 and a spacing of 2px give 0.1. This must come after the size and scale
    // updates above, and a zero em width leaves the paint's spacing unchanged.
    if (style.letterSpacing.type == TextUnitType.Sp && style.letterSpacing.value != 0f) {
        val emWidth = textSize * textScaleX
        val letterSpacingPx = density.toPx(style.letterSpacing)
        if (emWidth != 0f) {
            letterSpacing = letterSpacingPx / emWidth;
        }
    } else if (style.letterSpacing.type == TextUnitType.Em) {
        // An Em value is already relative to the text size, so it is used as is.
        letterSpacing = style.letterSpacing.value;
    }

    // Letter spacing is passed on even though the paint already holds it; createSpanStyle keeps it
    // only when the caller asks for a span and it is a nonzero Sp value.
    return createSpanStyle(
        letterSpacing = style.letterSpacing,
        needsLetterSpacingSpan = requiresLetterSpacing,
        background = style.background,
        baselineShift = style.baselineShift
    )
}

/**
 * Any nonzero value, negatives included, is returned unchanged.
 */
internal fun fixBlurRadius(blurRadius: Float): Float {
    return if (blurRadius == 0f) {
        // A zero blur radius is replaced with the smallest positive float.
        java.lang.Float.MIN_VALUE
    } else {
        blurRadius
    }
}

internal fun createSpanStyle(
    letterSpacing: TextUnit,
    needsLetterSpacingSpan: Boolean,
    background: Color,
    baselineShift: BaselineShift?
): SpanStyle? {
    // Each of the three attributes is kept only when it would have an effect; the rest are set to
    // unspecified or null in the result.
    val hasSpLetterSpacingSpan = needsLetterSpacingSpan &&
            letterSpacing.type == TextUnitType.Sp && letterSpacing.value != 0f
    // Unspecified and Transparent both count as having no background.
    val needsBackgroundSpan = background != Color.Unspecified && background != Color.Transparent
    val needsBaselineShiftSpan =
        baselineShift != null && baselineShift != BaselineShift.None
    @Suppress("LiftReturnOrAssignment")
    if (!hasSpLetterSpacingSpan && !needsBackgroundSpan && !needsBaselineShiftSpan) {
        return null
    } else {
        return SpanStyle(
            letterSpacing = if (hasSpLetterSpacingSpan) letterSpacing else TextUnit.Unspecified,
            baselineShift = if (needsBaselineShiftSpan) baselineShift else null,
            background = if (needsBackgroundSpan) background else Color.Unspecified
        )
    }
}

/**
 * fontSynthesis alone does not count, so a style that sets only synthesis leaves the typeface
 * unchanged.
 */
internal fun SpanStyle.hasTypefaceAttributes(): Boolean {
    return fontFamily != null || fontStyle != null || fontWeight != null
}

/**
 * Applies [TextMotion] to this paint; a null [textMotion] is treated as [TextMotion.Static].
 */
internal fun StyledTextPaint.applyTextMotion(textMotion: TextMotion?) {
    val resolvedTextMotion = textMotion ?: TextMotion.Static

    // A null motion resolves to Static above, and its subpixelText decides whether the subpixel
    // flag is set or cleared.
    flags = if (resolvedTextMotion.subpixelText) {
        flags or TextPaint.SUBPIXEL_TEXT_FLAG
    } else {
        flags and TextPaint.SUBPIXEL_TEXT_FLAG.inv()
    }

    val linearity = resolvedTextMotion.linearity

    // Only Linear sets LINEAR_TEXT_FLAG and every other branch clears it; the else branch leaves
    // hinting as the paint had it.
    when {
        linearity == Linearity.Linear -> {
            flags = flags or TextPaint.LINEAR_TEXT_FLAG
            hinting = TextPaint.HINTING_OFF
        }
        linearity == Linearity.FontHinting -> {
            flags = flags and TextPaint.LINEAR_TEXT_FLAG.inv()
            hinting = TextPaint.HINTING_ON
        }
        linearity == Linearity.None -> {
            flags = flags and TextPaint.LINEAR_TEXT_FLAG.inv()
            hinting = TextPaint.HINTING_OFF
        }
        else -> {
            flags = flags and TextPaint.LINEAR_TEXT_FLAG.inv()
        }
    }

}
