/*
 * Checks that the current theme's color attributes meet minimum contrast ratios and throws when
 * any pair falls short. A check resolves the content color, the background color and an optional
 * content alpha from the theme, using the private Context extensions. The content is alpha-blended
 * onto the background, and the two relative luminances give a ratio between 1 and 21. That ratio
 * is then compared with a minimum chosen by content type. verifyActivityContrast runs a fixed list
 * of these checks, and the first failure stops the run.
 */
package theme

import android.content.Context
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.math.pow
import com.norsaro.speedometergps.R.attr as AttrIds
import com.norsaro.speedometergps.R.color as ColorIds

class ContrastChecker {

    /**
     * Picks which minimum ratio a check must meet: normal text is held to a stricter bar than
     * large text or non-text UI.
     */
    enum class ContentType {
        NORMAL_TEXT, LARGE_TEXT, NON_TEXT_UI
    }

    /**
     * Maps a content type to its threshold: 4.5 for normal text, 3.0 for large text and for
     * non-text UI.
     */
    private fun getMinimumRatio(type: ContentType): Double = when (type) {
        ContentType.NORMAL_TEXT -> 4.5
        ContentType.LARGE_TEXT -> 3.0
        ContentType.NON_TEXT_UI -> 3.0
    }

    /**
     * Takes attribute ids, not colors, so the result always follows the theme of the given
     * context; the alpha attribute scales only the content color.
     */
    fun assertContrast(
        context: Context,
        contentColorAttr: Int,
        backgroundColorAttr: Int,
        contentAlphaAttr: Int? = null,
        contentType: ContentType = ContentType.NORMAL_TEXT,
    ) {
        val minimumContrastRatio = getMinimumRatio(contentType)
        val foregroundColor = context.resolveColor(contentColorAttr)
        val backgroundColor = context.resolveColor(backgroundColorAttr)
        val alpha = if (contentAlphaAttr != null) {
            context.resolveAlpha(contentAlphaAttr)
        } else {
            1f
        }

        // Matches by attribute id, so the fallback below applies only to the stroke background
        // attribute, not to other transparent backgrounds.
        val isStrokeBackground = backgroundColorAttr == AttrIds.strokeBackgroundColor

        // A transparent stroke background is measured against a fixed fallback color instead
        val effectiveBackgroundColor = if (backgroundColor == 0 && isStrokeBackground) {
            ContextCompat.getColor(context, ColorIds.fallbackBackground)
        } else {
            backgroundColor
        }


        // Alpha of 1 leaves the content color unblended, so the check then compares the two opaque
        // colors directly.
        val contrast = calculateContrastRatio(foregroundColor, effectiveBackgroundColor, alpha)
        // The comparison is strict, so a ratio exactly equal to the minimum passes.
        if (contrast < minimumContrastRatio) {
            throw IllegalStateException(
                "Contrast ratio $contrast too low between the content: ${getResourceName(
                    contentColorAttr,
                )} " + "and the background: ${getResourceName(backgroundColorAttr)}. Content alpha: $alpha",
            )
        }
    }

    /**
     * Each call throws on failure, so the checks after a failing one are never evaluated.
     */
    fun verifyActivityContrast(context: AppCompatActivity) {
        assertContrast(context, AttrIds.strokeContentColor, AttrIds.strokeBackgroundColor)
        assertContrast(context, AttrIds.accentColor, AttrIds.backgroundColor, AttrIds.accentAlpha, ContentType.NON_TEXT_UI)
        assertContrast(context, AttrIds.uiColor, AttrIds.backgroundColor, contentType = ContentType.NON_TEXT_UI)
        assertContrast(context, AttrIds.textColor, AttrIds.backgroundColor, contentType = ContentType.LARGE_TEXT)
        assertContrast(context, AttrIds.textColor, AttrIds.backgroundColor, AttrIds.secondaryTextAlpha, contentType = ContentType.NORMAL_TEXT)
        assertContrast(
            context,
            AttrIds.secondaryUiColor,
            AttrIds.backgroundColor,
            contentType = ContentType.NON_TEXT_UI,
        )
        assertContrast(context, AttrIds.textColor, AttrIds.backgroundColor, contentType = ContentType.NORMAL_TEXT)
        assertContrast(context, AttrIds.largeTextColor, AttrIds.backgroundColor, AttrIds.secondaryTextAlpha, ContentType.LARGE_TEXT)
    }

    /**
     * The content is blended over the background first, e.g. white at alpha 0.5 over black gives
     * 0.5 per channel, about 0.214 luminance, and (0.214 + 0.05) / 0.05 ≈ 5.3. The background's
     * own luminance is used unblended.
     */
    private fun calculateContrastRatio(color1: Int, color2: Int, alpha1: Float): Double {
        val (r1, g1, b1) = toNormalizedRgb(color1)
        val (r2, g2, b2) = toNormalizedRgb(color2)


        val blendedR = r1 * alpha1 + r2 * (1 - alpha1)
        val blendedG = g1 * alpha1 + g2 * (1 - alpha1)
        val blendedB = b1 * alpha1 + b2 * (1 - alpha1)

        val l1 = relativeLuminance(blendedR, blendedG, blendedB)
        val l2 = relativeLuminance(r2, g2, b2)
        // Putting the lighter luminance on top keeps the ratio at or above 1; black on white gives
        // 1.05 / 0.05 = 21.
        val (lighter, darker) = if (l1 > l2) l1 to l2 else l2 to l1
        return (lighter + .05) / (darker + .05)
    }

    /**
     * References are resolved, so a color resource id is looked up through resources; a literal
     * color in the theme comes back as the raw ARGB int in data.
     */
    private fun Context.resolveColor(attrResId: Int): Int {
        val outValue = TypedValue()
        val resolved = theme.resolveAttribute(attrResId, outValue, true)
        if (!resolved) {
            throw IllegalArgumentException("Attribute not found in theme: ${getResourceName(attrResId)}")
        }
        return if (outValue.resourceId != 0) {
            resources.getColor(outValue.resourceId)
        } else {
            outValue.data
        }
    }

    /**
     * A fraction is scaled against base 1, so 60% becomes 0.6; float values pass through, and
     * integer values are converted numerically as they are.
     */
    private fun Context.resolveAlpha(attrResId: Int): Float {
        val outValue = TypedValue()
        val resolved = theme.resolveAttribute(attrResId, outValue, true)
        if (!resolved) {
            throw IllegalArgumentException("Attribute not found in theme: ${getResourceName(attrResId)}")
        }

        return when (outValue.type) {
            TypedValue.TYPE_FLOAT -> outValue.float
            TypedValue.TYPE_FRACTION -> outValue.getFraction(1f, 1f)
            TypedValue.TYPE_DIMENSION -> throw IllegalArgumentException("Attribute is dimension; expected fraction or float.")
            TypedValue.TYPE_INT_DEC, TypedValue.TYPE_INT_HEX -> outValue.data.toFloat()
            else -> throw IllegalArgumentException("Unsupported type for opacity: ${outValue.type}")
        }
    }

    /**
     * Scans the attribute class's fields by reflection and returns the first name whose value
     * equals the id; it is used only to build error messages, where a miss prints as null.
     */
    private fun getResourceName(attrResId: Int): String? {
        val fields = AttrIds::class.java.fields
        for (field in fields) {
            if (field.getInt(null) == attrResId) {
                return field.name
            }
        }
        return null
    }

    companion object {
        /**
         * Takes bits 16–23, 8–15 and 0–7 as red, green and blue, and ignores the alpha byte;
         * 0xFF336699 gives 0.2, 0.4 and 0.6.
         */
        fun toNormalizedRgb(color: Int): Triple<Double, Double, Double> {
            val r = (color shr 16 and 0xFF) / 255.0
            val g = (color shr 8 and 0xFF) / 255.0
            val b = (color and 0xFF) / 255.0
            return Triple(r, g, b)
        }

        /**
         * Each channel is linearized from sRGB gamma, then weighted with green counting most;
         * channels of 0 give 0 and channels of 1 give 1.
         */
        fun relativeLuminance(r: Double, g: Double, b: Double): Double {
            fun linearize(c: Double): Double {
                return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            }

            val rl = linearize(r)
            val gl = linearize(g)
            val bl = linearize(b)

            return 0.2126 * rl + 0.7152 * gl + 0.0722 * bl
        }
    }
}
