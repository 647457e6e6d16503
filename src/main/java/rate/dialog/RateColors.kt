/*
 * Holds the rate dialog's optional colour resources. Builder starts from all-null colours, and
 * each setter swaps in a copy with one field set, so fields never set stay null.
 */
package rate.dialog

import androidx.annotation.ColorRes

/** Colour resources of the rate dialog; a null colour keeps the one that the layout sets. */
data class RateColors(
    @ColorRes val backgroundColor: Int? = null,
    @ColorRes val rippleColor: Int? = null,
    @ColorRes val strokeColor: Int? = null,
    @ColorRes val textColor: Int? = null,
    @ColorRes val dividerColor: Int? = null,
    @ColorRes val buttonTextColor: Int? = null,
    @ColorRes val accentColor: Int? = null,
) {
    /**
     * The builder covers only four of the seven colours. Divider, button-text and accent stay null
     * unless the constructor is used.
     */
    class Builder {
        private var colors = RateColors()

        fun backgroundColor(@ColorRes color: Int) = apply { colors = colors.copy(backgroundColor = color) }

        fun rippleColor(@ColorRes color: Int) = apply { colors = colors.copy(rippleColor = color) }

        fun strokeColor(@ColorRes color: Int) = apply { colors = colors.copy(strokeColor = color) }

        fun textColor(@ColorRes color: Int) = apply { colors = colors.copy(textColor = color) }

        /**
         * Returns the current immutable copy. Later setter calls replace the builder's copy, not
         * one already returned.
         */
        fun build() = colors
    }
}
