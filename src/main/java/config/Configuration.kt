package config

import android.app.Activity
import rate.dialog.RateColors
import androidx.annotation.StringRes
import com.norsaro.speedometergps.R

/**
 * The library's configuration. A key reads its remote (toto) value first, then the value the app
 * set at start, then its default; a value that does not parse as the key's type counts as unset.
 */
class Configuration(
    val appConfig: AppConfig,
    values: Map<ConfigKeys.Param<*>, Any> = emptyMap(),
    private val debugMode: Boolean = false,
    private val rateColors: RateColors = RateColors(),
) {
    /**
     * App values are kept as text so they go through the same parsing as remote ones.
     */
    private val appValues: Map<String, String> = values.entries.associate { it.key.key to it.value.toString() }

    /**
     * Volatile because the fetch writes it on an IO thread while other threads read it.
     */
    @Volatile
    var remoteValues: Map<String, String> = emptyMap()

    enum class AdsProvider { ADMOB, APPLOVIN }

    enum class CappingType { SESSION, GLOBAL }

    class AppConfig(
        val mainActivityClass: Class<out Activity>,
        val introActivityClass: Class<out Activity>? = null,
        val adManagerTestAds: Boolean = false,
    )

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(param: ConfigKeys.Param<T>): T {
        val default = param.defaultValue
        /**
         * For example, a remote "yes" for a Boolean key does not parse, so the app value or the
         * default is used.
         */
        return (parse(remoteValues[param.key], default) ?: parse(appValues[param.key], default) ?: default) as T
    }

    /**
     * Booleans must be exactly "true" or "false". An Int or Long out of range is unset. Any other
     * default type takes the text as it is.
     */
    private fun parse(raw: String?, default: Any?): Any? = raw?.let {
        when (default) {
            is Boolean -> raw.toBooleanStrictOrNull()
            is Int -> raw.toIntOrNull()
            is Long -> raw.toLongOrNull()
            is Enum<*> -> default.javaClass.enumConstants.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            else -> raw
        }
    }

    fun isDebugMode(): Boolean = debugMode

    fun isTotoEnabled(): Boolean = get(ConfigKeys.PH_TOTO_ENABLED)

    fun rateColors(): RateColors = rateColors

    /** Whether an offer without a sku may close the paywall without billing. */
    val isOfferSkipAllowed: Boolean get() = get(ConfigKeys.PH_OFFER_SKIP_ALLOWED)

    /** The paywall titles for the main offer, the one-time offer and start-like-pro. */
    @StringRes fun getMainTitleResId() = R.string.ph_title_main

    @StringRes fun getOneTimeOfferTitleResId() = R.string.ph_title_one_time_offer

    @StringRes fun getStartLikeProTitleResId() = R.string.ph_title_start_like_pro
}
