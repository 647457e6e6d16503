/*
 * Holds optional color strings for the splash screen, the premium screen and the support send
 * button. All ten properties are mutable and default to null, so an empty instance can be built
 * and then filled in from stored JSON.
 */
package theme

data class PhTheme(
    var splashBackgroundColor: String? = null,
    var splashTitleColor: String? = null,
    var premiumBackgroundColor: String? = null,
    var premiumIconsColor: String? = null,
    var premiumCtaBackgroundColor: String? = null,
    var premiumCtaTextColor: String? = null,
    var premiumPrimaryTextColor: String? = null,
    var premiumSecondaryTextColor: String? = null,
    var supportSendBtnBgColor: String? = null,
    var supportSendBtnTextColor: String? = null
) {
    /**
     * Prints every property in declaration order under the label PHTheme, with absent colors shown
     * as null.
     */
    override fun toString(): String {
        return "PHTheme(splashBackgroundColor=$splashBackgroundColor, splashTitleColor=$splashTitleColor, premiumBackgroundColor=$premiumBackgroundColor, premiumIconsColor=$premiumIconsColor, premiumCtaBackgroundColor=$premiumCtaBackgroundColor, premiumCtaTextColor=$premiumCtaTextColor, premiumPrimaryTextColor=$premiumPrimaryTextColor, premiumSecondaryTextColor=$premiumSecondaryTextColor, supportSendBtnBgColor=$supportSendBtnBgColor, supportSendBtnTextColor=$supportSendBtnTextColor)"
    }
}
