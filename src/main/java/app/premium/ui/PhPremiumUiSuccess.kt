/*
 * Carries the paywall state the activity renders: offer flags, CTA string resource, prices and
 * legal URLs.
 */
package app.premium.ui

import androidx.annotation.StringRes

data class PhPremiumUiSuccess(
    val isOneTimeOfferAvailable: Boolean,
    val isStartLikeAPro: Boolean,
    @StringRes val ctaButtonText: Int,
    val priceText: String?,
    val oldPriceText: String?,
    val termsUrl: String,
    val privacyUrl: String
)
