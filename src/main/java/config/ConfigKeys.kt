/*
 * Declares the typed keys that Configuration.get looks up: a key's name is searched first in the
 * remote values, then in the app's values, and the type of its default decides how the stored text
 * is parsed.
 */
package config

/** Every configuration key, with its remote name and default value. */
object ConfigKeys {
    /**
     * defaultValue sets the parse rule. A Boolean needs exactly "true" or "false", Int and Long
     * need a whole number, and an enum needs a constant name in any case; anything else falls
     * through to the next source.
     */
    class Param<T>(val key: String, val defaultValue: T)

    val PH_MAIN_SKU = Param("main_sku", "")
    val PH_ONE_TIME_OFFER_SKU = Param("one_time_offer_sku", "")
    val PH_ONE_TIME_OFFER_SUB_SKU = Param("one_time_offer_sub_sku", "")
    val PH_TERMS_URL = Param("terms_url", "")
    val PH_PRIVACY_URL = Param("privacy_url", "")
    val PH_SUPPORT_EMAIL = Param("support_email", "")
    val PH_SUPPORT_VIP_EMAIL = Param("support_vip_email", "")
    val PH_RATE_US_COUNT = Param("rate_us_count", 3)
    val PH_SHOW_TRIAL_ON_CTA = Param("show_trial_on_cta", true)
    val PH_ENABLE_CONTRAST_CHECKER = Param("enable_contrast_checker", false)
    val PH_IS_PAYWALL_FULLSCREEN = Param("is_paywall_fullscreen", false)
    val PH_PAYWALL_URL = Param("paywall_url", "")
    val PH_SHOW_MANAGE_SUBSCRIPTIONS_SETTINGS_ITEM = Param("show_manage_subscriptions_settings_item", true)
    /**
     * A remote "applovin" resolves to APPLOVIN, while an unknown name falls back to the app value,
     * then ADMOB.
     */
    val PH_ADS_PROVIDER = Param("ads_provider", Configuration.AdsProvider.ADMOB)
    val PH_INTERSTITIAL_CAPPING_TYPE = Param("interstitial_capping_type", Configuration.CappingType.SESSION)
    val PH_INTERSTITIAL_CAPPING_SECONDS = Param("interstitial_capping_seconds", 0)
    val PH_TOTO_ENABLED = Param("toto_enabled", true)
    val PH_TOTO_URL = Param("toto_url", "")
    /**
     * This is a Long, and TotoConfigLoader multiplies it by 3600, so the default 24 becomes 86400
     * seconds.
     */
    val PH_TOTO_CAPPING_HOURS = Param("toto_capping_hours", 24L)
    val PH_CONSENT_REQUEST_ENABLED = Param("consent_request_enabled", true)
    val PH_ONBOARDING_ENABLED = Param("onboarding_enabled", true)
    val PH_OFFER_SKIP_ALLOWED = Param("offer_skip_allowed", false)
}
