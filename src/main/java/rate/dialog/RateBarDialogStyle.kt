package rate.dialog

import androidx.annotation.ColorInt

/**
 * The constructor is private, so instances come only from Builder.build. A null optional color
 * means it was left unset.
 */
data class RateBarDialogStyle private constructor(
    @ColorInt
    internal val buttonColor: Int,
    @ColorInt
    internal val disabledButtonColor: Int?,
    @ColorInt
    internal val pressedButtonColor: Int?,
    @ColorInt
    internal val backgroundColor: Int?,
    @ColorInt
    internal val textColor: Int?,
    @ColorInt
    internal val buttonTextColor: Int?
) {
    /**
     * The properties are public vars, so colors can be assigned directly as well as through the
     * chaining setters. build is internal, so only this module creates the style.
     */
    data class Builder(
        @ColorInt
        var buttonColor: Int? = null,
        @ColorInt
        var disabledButtonColor: Int? = null,
        @ColorInt
        var pressedButtonColor: Int? = null,
        @ColorInt
        var backgroundColor: Int? = null,
        @ColorInt
        var textColor: Int? = null,
        @ColorInt
        var buttonTextColor: Int? = null,
    ) {
        /**
         * Sets the color of the main button in the dialog.
         *
         * @param color The color to be set for the main button.
         * @return The current Builder instance.
         */
        fun setButtonColor(@ColorInt color: Int) = apply {
            buttonColor = color
        }

        /**
         * Sets the color of the disabled button in the dialog.
         * This color will be used when the button is not clickable.
         *
         * @param color The color to be set for the disabled button.
         * @return The current Builder instance.
         */
        fun setDisabledButtonColor(@ColorInt color: Int) = apply {
            disabledButtonColor = color
        }

        /**
         * Sets the color of the pressed button in the dialog.
         * This color will be used when the button is pressed.
         *
         * @param color The color to be set for the pressed button.
         * @return The current Builder instance.
         */
        fun setPressedButtonColor(@ColorInt color: Int) = apply {
            pressedButtonColor = color
        }

        /**
         * Sets the background color of the dialog.
         *
         * @param color The color to be set for the background.
         * @return The current Builder instance.
         */
        fun setBackgroundColor(@ColorInt color: Int) = apply {
            backgroundColor = color
        }

        /**
         * Sets the text color for the text labels within the dialog.
         *
         * @param color The color to be set for the text labels.
         * @return The current Builder instance.
         */
        fun setTextColor(@ColorInt color: Int) = apply {
            textColor = color
        }

        /**
         * Sets the text color for the button labels within the dialog.
         *
         * @param color The color to be set for the button text labels.
         * @return The current Builder instance.
         */
        fun setButtonTextColor(@ColorInt color: Int) = apply {
            buttonTextColor = color
        }

        /**
         * Builds and returns a RateBarDialogStyle instance based on the configured options.
         *
         * @return The constructed RateBarDialogStyle.
         * @throws IllegalStateException if the main button color is not set.
         */
        internal fun build(): RateBarDialogStyle {
            // buttonColor is the only required value. build throws IllegalStateException when it
            // was never set, while every other color may stay null.
            val checkedButtonColor = buttonColor ?: throw IllegalStateException("Main button color is mandatory")
            return RateBarDialogStyle(
                checkedButtonColor,
                disabledButtonColor,
                pressedButtonColor,
                backgroundColor,
                textColor,
                buttonTextColor
            )
        }
    }
}
