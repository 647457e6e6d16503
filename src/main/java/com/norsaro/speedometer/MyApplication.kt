/*
 * Runs once at process start and initializes PremiumHelper with the app's configuration:
 * HistoryActivity as the main activity, the purchase skus, the legal and support contacts, and the
 * server settings. Debug mode follows the application's debuggable flag.
 */
package com.norsaro.speedometer

import android.app.Application
import android.content.pm.ApplicationInfo
import com.norsaro.speedometer.Activities.HistoryActivity
import com.telriro.premiumhelper.PremiumHelper
import config.ConfigKeys
import config.Configuration

/** The app's start: initializes the premium library with the app's configuration. */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The three server settings pass through setting(), so a JVM system property named
        // speedometer. plus the parameter key replaces that setting's default. debugMode is true
        // only when masking the application flags with FLAG_DEBUGGABLE leaves a nonzero value.
        PremiumHelper.initialize(
            this,
            Configuration(
                appConfig = Configuration.AppConfig(mainActivityClass = HistoryActivity::class.java),
                values = mapOf(
                    ConfigKeys.PH_MAIN_SKU to "speedometer_premium_yearly_trial_7d",
                    ConfigKeys.PH_ONE_TIME_OFFER_SKU to "speedometer_premium_lifetime_offer",
                    ConfigKeys.PH_ONE_TIME_OFFER_SUB_SKU to "speedometer_premium_yearly_offer",
                    ConfigKeys.PH_TERMS_URL to "https://norsaro.com/speedometer/terms",
                    ConfigKeys.PH_PRIVACY_URL to "https://norsaro.com/speedometer/privacy",
                    ConfigKeys.PH_SUPPORT_EMAIL to "support@norsaro.com",
                    ConfigKeys.PH_SUPPORT_VIP_EMAIL to "vip.support@norsaro.com",
                    setting(ConfigKeys.PH_TOTO_ENABLED, true),
                    setting(ConfigKeys.PH_TOTO_URL, "https://config.norsaro.com/speedometergps/config.json"),
                    setting(ConfigKeys.PH_PAYWALL_URL, "https://config.norsaro.com/speedometergps/paywall"),
                ),
                debugMode = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
            )
        )
    }

    /** A server setting: the JVM property "speedometer.<key>" points it elsewhere, e.g. at a local server. */
    private fun setting(param: ConfigKeys.Param<*>, default: Any): Pair<ConfigKeys.Param<*>, Any> =
        param to (System.getProperty("speedometer." + param.key) ?: default)
}
