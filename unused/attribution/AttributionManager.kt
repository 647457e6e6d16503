/*
 * Sends a one-time campaign attribution request to the Google Ads conversion endpoint and reports
 * each outcome as an analytics event. Construction starts the flow: when the remote config flag is
 * on, a coroutine on the IO dispatcher waits for the consent result and then calls
 * makeAttributionRequest. That method gathers the advertising ID, link ID, user agent, IP address,
 * app version and a microsecond timestamp, passes them to AttributionService, and hands a
 * successful reply to handleResponse. A persisted PH_ATTR_SENT flag, set only after a successful
 * HTTP reply, stops later instances from sending again.
 */
package attribution

import android.app.Application
import android.content.pm.PackageManager

import androidx.core.os.bundleOf

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.telriro.premiumhelper.AnalyticsTracker
import com.telriro.premiumhelper.PreferencesStore
import com.telriro.premiumhelper.attribution.AttributionResponse

import configuration.AdConfiguration

import consent.ConsentResult
import consent.IConsentManager

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.time.Instant
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import remoteconfig.RemoteKeys

import retrofit2.Retrofit

import timber.log.Timber

/**
 * The work happens as a side effect of construction, so creating an instance is enough for the
 * request to go out.
 */
internal class AttributionManager(
    private val phScope: CoroutineScope,
    private val application: Application,
    private val configuration: AdConfiguration,
    private val preferences: PreferencesStore,
    private val analytics: AnalyticsTracker,
    private val consentManager: IConsentManager
) {

    companion object

    /**
     * Built when the instance is created. The base URL is joined with the absolute path declared
     * on AttributionService.
     */
    private val service: AttributionService = Retrofit.Builder()
        .baseUrl("https://www.googleadservices.com/")
        .addConverterFactory(ot.a_2.f())
        .client(
            OkHttpClient.Builder()
                .a(HttpLoggingInterceptor().apply {
                    // BODY is the most verbose logging level, so full URLs, including the
                    // advertising ID query parameter, and response bodies are logged.
                    level = HttpLoggingInterceptor.Level.BODY
                })
                .e(30000L, TimeUnit.MILLISECONDS)
                .M(30000L, TimeUnit.MILLISECONDS)
                .d(30000L, TimeUnit.MILLISECONDS)
                .build()
        )
        .build()
        .create(AttributionService::class.java)

    /**
     * The coroutine is launched, not awaited, so construction returns at once. awaitConsentResult
     * suspends until consent is resolved, so the request is not sent before the consent state that
     * decides the eea parameter is known.
     */
    init {
        Timber.a("[AttributionManager] init")
        if (configuration.get(RemoteKeys.PH_CAMPAIGN_ATTRIBUTION_ENABLED)) {
            phScope.launch(Dispatchers.IO) {
                val consentResult = consentManager.awaitConsentResult()
                makeAttributionRequest(consentResult)
            }
        } else {
            Timber.a("[AttributionManager] Campaign attributions disabled in config. Return.")
        }
    }

    /**
     * For package "com.example.app", release "14", locale "en_US", model "Pixel 7" and build ID
     * "UQ1A", this gives "com.example.app/Android 14 (Android 14; en_US; Pixel 7; Build/UQ1A)".
     */
    private fun getUserAgent(): String {
        val packageName = application.packageName
        val versionName = "Android ${android.os.Build.VERSION.RELEASE}"
        val locale = Locale.getDefault().toString()
        val deviceName = android.os.Build.MODEL
        val buildName = "Build/${android.os.Build.ID}"

        return "${packageName}/${versionName} ($versionName; $locale; $deviceName; $buildName)"
    }

    /**
     * This is a blocking Play services call, and here it runs on the IO coroutine. Any exception
     * is logged and turned into null, which makeAttributionRequest treats as an insufficient
     * parameter.
     */
    private fun getAdvertisingId(): String? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(application).id.also {
                Timber.a("[AttributionManager] getAdvertisingId. Result = $it")
            }
        } catch (e: Exception) {
            Timber.e(e, "[AttributionManager] Failed to getAdvertisingId")
            null
        }
    }

    /**
     * Shares its key with markAttributionSent. The default of false means a fresh install attempts
     * the request.
     */
    private fun isAttributionSent(): Boolean {
        return preferences.getValue("PH_ATTR_SENT", false)
    }

    fun markAttributionSent() {
        preferences.putValue("PH_ATTR_SENT", true)
    }

    /**
     * Fallback for when the public lookup fails. Returns the first non-loopback address in
     * enumeration order, which may be IPv6 or a private LAN address. Returns null if there is none
     * or if enumeration throws.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val addresses: List<InetAddress> = Collections.list(networkInterface.getInetAddresses())
                for (address in addresses) {
                    if (!address.isLoopbackAddress) {
                        Timber.a("[AttributionManager] getLocalIpAddress. Result = ${address.hostAddress}")
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "[AttributionManager] Failed to getLocalIpAddress")
        }
        Timber.a("[AttributionManager] getLocalIpAddress. Result = null")
        return null
    }

    /**
     * Reads the caller's address from the ipify service as plain text and trims surrounding
     * whitespace. This is a blocking read with no explicit timeout, and any exception yields null.
     */
    private fun getPublicIpAddress(): String? {
        return try {
            val url = URL("https://api.ipify.org")
            String(url.readBytes())
                .trim()
                .also { Timber.a("[AttributionManager] getPublicIPAddress. Result = $it") }
        } catch (e: Exception) {
            Timber.e(e, "[AttributionManager] Failed to getPublicIPAddress")
            null
        }
    }

    /**
     * Seconds and microseconds, e.g. 1700000000.123456789 ns gives "1700000000.123456". The
     * fraction is zero-padded to six digits, so 5000 ns gives ".000005".
     */
    private fun getTimestamp(): String {
        val now = Instant.now()
        return now.epochSecond.toString() + "." + (now.nano / 1000).toString().padStart(6, '0')
    }

    /**
     * Called only after a 2xx reply. A null body means nothing was parsed, so the raw OkHttp
     * response is logged instead.
     */
    private fun handleResponse(response: AttributionResponse?, rawResponse: Response) {
        if (response == null) {
            analytics.logEvent(
                "campaign_bad_response",
                bundleOf("response" to rawResponse.w())
            )
            return
        }

        analytics.logEvent("campaign_valid_response", bundleOf("response" to response.toString()))

        if (!response.attributed) {
            analytics.logEvent("campaign_not_attributed")
            return
        }

        // Only the first ad event is reported. An attributed reply with an empty list logs nothing
        // beyond campaign_valid_response.
        val event = response.adEvents.firstOrNull() ?: return
        analytics.logEvent(
            "campaign_attributed",
            bundleOf(
                "ad_event_id" to event.adEventId,
                "conversion_metric" to event.conversionMetric,
                "campaign_type" to event.campaignType,
                "campaign_id" to event.campaignId,
                "campaign_name" to event.campaignName,
                "ad_type" to event.adType,
                "external_customer_id" to event.externalCustomerId,
                "location" to event.location,
                "network_type" to event.networkType,
                "network_subtype" to event.networkSubtype,
                "ad_group_id" to event.adGroupId,
            )
        )
    }

    /**
     * The sent flag is checked before ph_open is logged. So ph_open is recorded on every unsent
     * attempt, including attempts that stop for missing parameters or fail on the network.
     */
    private suspend fun makeAttributionRequest(consentResult: ConsentResult) {
        Timber.a("[AttributionManager] makeAttributionRequest")
        if (isAttributionSent()) {
            Timber.a("[AttributionManager] attributes were sent before. Return")
            return
        }
        analytics.logEvent("ph_open")

        // The config value is asserted non-null outside the try block, so a null escapes this
        // method as an exception. An empty string becomes null so that the check below catches it.
        val linkId = configuration.get(RemoteKeys.PH_CAMPAIGN_ATTRIBUTION_LINK)!!.takeIf { it.isNotEmpty() }
        val rdid = getAdvertisingId()

        // Both IDs are required. A missing one ends the attempt without setting the sent flag, so
        // it is tried again on the next construction.
        if (rdid.isNullOrEmpty() || linkId.isNullOrEmpty()) {
            Timber.q("[AttributionManager] Insufficient params:linkId=$linkId,rdid=$rdid")
            analytics.logEvent("campaign_insufficient_params", bundleOf(
                "rdid" to rdid,
                "linkId" to linkId
            ))
            return
        }

        val userAgent = getUserAgent()
        // The public address is preferred. If both lookups return null, X-Forwarded-For is sent as
        // an empty string.
        val ipAddress = getPublicIpAddress() ?: getLocalIpAddress()
        val versionName = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_META_DATA).versionName

        // Only ConsentResult.UnknownEU maps to eea=0. Every other result sends 1.
        val eeaValue = if (consentResult is ConsentResult.UnknownEU) 0 else 1

        val timestamp = getTimestamp()

        try {
            Timber.a("[AttributionManager] Sending request")

            val response = service.attribute(
                userAgent = userAgent,
                xForwardedFor = ipAddress ?: "",
                linkId = linkId,
                rdid = rdid,
                eea = eeaValue,
                appVersion = versionName ?: "",
                osVersion = android.os.Build.VERSION.RELEASE,
                sdkVersion = versionName ?: "",
                timestamp = timestamp
            )

            // The flag is set before the body is examined, so any 2xx reply, even one with a null
            // or unattributed body, stops future attempts. Error codes and exceptions leave the
            // flag unset.
            if (response.isSuccessful) {
                markAttributionSent()
                handleResponse(response.body(), response.raw())
            } else {
                // string() reads the error body, and it is done before logging. A null error body
                // is passed into the event bundle as null.
                val error = response.errorBody()?.string()
                Timber.q("[AttributionManager] Not a success response:$error")
                analytics.logEvent("campaign_network_error", bundleOf("response" to error))
            }
        } catch (e: Exception) {
            Timber.e(e, "[AttributionManager] Failed to send request.")
            analytics.logEvent("campaign_attribution_crash", bundleOf("msg" to e.message))
        }
    }
}
