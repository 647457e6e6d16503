/*
 * Turns the paywall's launch mode into config SKUs, then turns the loaded billing products into
 * the screen's UI state. One test switches all three public methods: a one-time offer is available
 * and the launch is not start-like-pro. When it holds, getOfferSkus returns two SKUs instead of
 * one, the CTA is a fixed string instead of a trial-based one, and prices are the raw one-time
 * prices instead of formatted ones. buildOfferDetails relies on the product order from
 * getOfferSkus, with index 0 as the main offer.
 */
package app.premium.ui

import android.content.Context
import androidx.annotation.StringRes
import app.billing.ProductResult
import config.ConfigKeys
import com.norsaro.speedometergps.R.string as StringResIds
import pricing.PriceFormatter
import pricing.TrialPeriodResolver
import pricing.TrialPeriodResolver.TrialPeriod
import config.Configuration

class PremiumOffersCoordinator(
    private val context: Context,
    private val priceFormatter: PriceFormatter,
    private val configuration: Configuration
) {

    @StringRes
    fun resolveCtaTextRes(offer: ProductResult): Int {
        // Trial length comes from the product id, or from the sku for a debug product; a failed
        // product has no trial.
        val trialPeriod =
            when (offer) {
                is ProductResult.DebugProduct -> TrialPeriodResolver.fromProductId(offer.sku)
                is ProductResult.FailedProduct -> TrialPeriod.NONE
                is ProductResult.LoadedProduct -> TrialPeriodResolver.fromProductId(offer.productDetails.productId)
            }

        // Failed products and loaded ones without details get the default CTA; debug products go
        // on to the trial checks.
        if (offer !is ProductResult.LoadedProduct || offer.productDetails == null) {
            if (offer !is ProductResult.DebugProduct) {
                return StringResIds.cta_default
            }
        }

        if (trialPeriod == TrialPeriod.NONE) {
            return StringResIds.cta_no_trial
        }

        // A non-blank custom CTA string overrides both the config flag and the trial length.
        val ctaText = context.getString(StringResIds.cta_custom)

        if (ctaText.isNotBlank()) {
            return StringResIds.cta_custom
        }

        // With the flag off, a product with a trial shows the default CTA, not its trial length.
        if (!configuration.get(ConfigKeys.PH_SHOW_TRIAL_ON_CTA)) {
            return StringResIds.cta_default
        }

        return when (trialPeriod) {
            TrialPeriod.NONE -> StringResIds.cta_no_trial
            TrialPeriod.THREE_DAYS -> StringResIds.cta_trial_3_days
            TrialPeriod.SEVEN_DAYS -> StringResIds.cta_trial_7_days
            TrialPeriod.THIRTY_DAYS -> StringResIds.cta_trial_30_days
        }
    }

    /**
     * Example: in one-time mode with two debug products priced A and B, priceText is A and
     * oldPriceText is B. In any other mode, priceText is the first product in LONG format and
     * oldPriceText stays null.
     */
    fun buildOfferDetails(
        offers: List<ProductResult>,
        isOneTimeOfferAvailable: Boolean,
        isStartLikePro: Boolean
    ): PhPremiumUiSuccess {
        if (offers.isNotEmpty()) {
            val mainOffer = offers[0]

            val ctaButtonText =
                if ((isOneTimeOfferAvailable && !isStartLikePro)) {
                    StringResIds.cta_one_time_offer
                } else {
                    resolveCtaTextRes(mainOffer)
                }

            val mainPrice =
                if ((isOneTimeOfferAvailable && !isStartLikePro)) {
                    when (mainOffer) {
                        is ProductResult.DebugProduct -> mainOffer.price
                        is ProductResult.LoadedProduct ->
                            mainOffer.productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                        else -> null
                    }
                } else {
                    priceFormatter.format(mainOffer, PriceFormatter.Style.LONG)
                }

            var subPrice: String? = null
            val subOffer = offers.getOrNull(1)
            if ((isOneTimeOfferAvailable && !isStartLikePro)) {
                when (subOffer) {
                    is ProductResult.DebugProduct -> subPrice = subOffer.price
                    is ProductResult.LoadedProduct ->
                        subPrice =
                            subOffer.productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                    else -> null
                }
            }

            val termsUrl = configuration.get(ConfigKeys.PH_TERMS_URL)
            val privacyUrl = configuration.get(ConfigKeys.PH_PRIVACY_URL)

            return PhPremiumUiSuccess(
                isOneTimeOfferAvailable = isOneTimeOfferAvailable,
                isStartLikeAPro = isStartLikePro,
                ctaButtonText = ctaButtonText,
                priceText = mainPrice,
                oldPriceText = subPrice,
                termsUrl = termsUrl,
                privacyUrl = privacyUrl,
            )
        }
        // An empty product list has no main offer, so this throws instead of building a state.
        throw RuntimeException("Main Offer details not found")
    }

    /**
     * In one-time mode this yields the values of the one-time and sub SKU keys, in that order.
     * Otherwise listOfNotNull drops the null and only the main SKU value remains.
     */
    fun getOfferSkus(isOneTimeOfferAvailable: Boolean, isStartLikeAPro: Boolean): List<String> {
        val skus =
            listOfNotNull(
                if ((isOneTimeOfferAvailable && !isStartLikeAPro)) {
                    ConfigKeys.PH_ONE_TIME_OFFER_SKU
                } else {
                    ConfigKeys.PH_MAIN_SKU
                },
                if ((isOneTimeOfferAvailable && !isStartLikeAPro)) {
                    ConfigKeys.PH_ONE_TIME_OFFER_SUB_SKU
                } else {
                    null
                },
            )
        return skus.map { configuration.get(it) }
    }
}
