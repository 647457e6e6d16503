/*
 * Picks which interstitial provider to build from the remote ads-provider setting. If the remote
 * string names no known provider, it falls back to the key's default value.
 */
package app.interstitial

import ads.interstitial.AdMobInterstitialProvider
import applovin.AppLovinInterstitialProvider
import com.telriro.premiumhelper.AnalyticsTracker
import config.AdConfiguration
import kotlinx.coroutines.CoroutineScope
import params.ConfigKeys

class AdProviderFactory(
    private val scope: CoroutineScope,
    private val analytics: AnalyticsTracker,
) {

    fun createAdProvider(configuration: AdConfiguration): InterstitialAdProvider<*> {
        val providerParam = ConfigKeys.PH_ADS_PROVIDER
        // The remote value is cast to String, so a value of any other type throws
        // ClassCastException here.
        val value = configuration.getRemoteValue(configuration, providerParam.key, providerParam.defaultValue) as String
        val provider = try {
            // Matching ignores case because the value is uppercased first, so "admob" resolves to
            // ADMOB.
            AdConfiguration.Provider.valueOf(value.uppercase())
        } catch (e: IllegalArgumentException) {
            eu.a.a.c("Invalid remote value for for '${providerParam.key::class.java.simpleName}': $value. Returning key's default value.")
            // The default is parsed the same way; if it is not a valid name either, valueOf throws
            // again and this catch does not cover it.
            AdConfiguration.Provider.valueOf((providerParam.defaultValue as String).uppercase())
        }
        // This `when` returns a value and has no else branch, so these two cases cover every
        // Provider constant.
        return when (provider) {
            AdConfiguration.Provider.ADMOB -> AdMobInterstitialProvider(scope, configuration, analytics)
            AdConfiguration.Provider.APPLOVIN -> AppLovinInterstitialProvider(scope, analytics)
        }
    }
}
