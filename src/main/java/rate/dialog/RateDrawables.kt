/*
 * Builds the rate dialog's backgrounds as rounded GradientDrawables from colour resources,
 * wrapping a button in a RippleDrawable when a ripple colour exists. For each colour, the theme's
 * value wins, then the style's, then a fixed resource where one is given.
 */
package rate.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorRes
import com.norsaro.speedometergps.R
import androidx.core.content.ContextCompat

/** The rate dialog's rounded button backgrounds; a theme colour wins over the button style's. */
internal class RateDrawables {

    fun titleBackground(context: Context, theme: RateColors): Drawable =
        rounded(context, R.color.rateTitleBackground, theme.strokeColor)

    fun buttonBackground(context: Context, theme: RateColors, style: RateColors): Drawable {
        val shape = rounded(
            context,
            theme.backgroundColor ?: style.backgroundColor ?: R.color.rateButtonBackground,
            theme.strokeColor ?: style.strokeColor
        )
        // With no ripple colour from either theme or style, the plain shape is returned. Otherwise
        // the ripple has no mask, so the shape bounds it.
        val ripple = theme.rippleColor ?: style.rippleColor ?: return shape
        return RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, ripple)), shape, null)
    }

    fun textColor(context: Context, @ColorRes color: Int): Int = ContextCompat.getColor(context, color)

    private fun rounded(context: Context, @ColorRes fill: Int, @ColorRes stroke: Int?) = GradientDrawable().apply {
        val density = context.resources.displayMetrics.density
        // Converts 24dp to pixels: at density 2.0 the radius is 48px.
        cornerRadius = CORNER_DP * density
        setColor(ContextCompat.getColor(context, fill))
        // The stroke is one dp truncated to whole pixels and at least 1px: density 2.75 gives 2px,
        // and density 0.75 gives 1px.
        stroke?.let { setStroke(density.toInt().coerceAtLeast(1), ContextCompat.getColor(context, it)) }
    }

    private companion object {
        const val CORNER_DP = 24f
    }
}
