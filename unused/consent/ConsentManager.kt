/*
 * Gathers user consent through the UMP library and publishes the outcome as a ConsentResult held
 * in a state flow. At construction, one coroutine either records NotRequired for premium users or
 * when consent requests are disabled in configuration, or waits for the first started activity,
 * refreshes consent info and publishes a result only if ads can already be requested. A second
 * coroutine logs each published result and reports those that allow ads. gatherConsent later
 * repeats the skip check, shows the form when needed and publishes the status-derived result.
 */
package consent

import android.app.Activity
import android.app.Application
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.telriro.premiumhelper.AnalyticsTracker
import com.telriro.premiumhelper.PreferencesStore
import logging.Logger
import analytics.AnalyticsHelper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import config.ConfigKeys
import configuration.AdConfiguration
import lifecycle.ActivityLifecycleAdapter

class ConsentManager(
    private val application: Application,
    private val phScope: CoroutineScope,
    private val analytics: AnalyticsTracker,
    private val configuration: AdConfiguration,
    private val preferences: PreferencesStore,
) : ConsentFlow {

    /**
     * Shared by every method here; its consentStatus is read through resultFromStatus whenever a
     * result is derived.
     */
    private val consentInformation = UserMessagingPlatform.getConsentInformation(application)

    /**
     * Set only once, by the first successful info update, so it keeps the status seen at the start
     * of this session.
     */
    private var firstSessionResult: ConsentResult? = null

    /**
     * Starts as null because firstSessionResult is still null here; null means no result yet,
     * which readers skip with filterNotNull.
     */
    private val resultFlow = MutableStateFlow(firstSessionResult)

    init {
        phScope.launch {
            if (shouldSkipConsent()) {
                AnalyticsHelper.logConsentCompleted(analytics)
                updateResult(ConsentResult.NotRequired)
            } else {
                // requestConsentInfoUpdate needs an activity, so this suspends until some activity
                // is started.
                val activity = awaitActivity()
                requestConsentInfo(activity)
                // When ads cannot be requested yet, nothing is published here and the result waits
                // for gatherConsent.
                if (consentInformation.canRequestAds()) {
                    AnalyticsHelper.logConsentCompleted(analytics)
                    updateResult()
                }
            }
        }
        phScope.launch {
            // A StateFlow skips values equal to the current one, so publishing the same result
            // twice logs it once.
            resultFlow.filterNotNull().collect { result ->
                Logger.log("ConsentManager: New consent RESULT - $result")
                if (result.canRequestAds) {
                    AnalyticsHelper.logConsentResult(analytics)
                }
            }
        }
    }

    override suspend fun gatherConsent(activity: Activity): ConsentResult {
        if (shouldSkipConsent()) {
            AnalyticsHelper.logConsentCompleted(analytics)
            return ConsentResult.NotRequired.also { updateResult(it) }
        }

        val currentResult = resultFlow.value
        // Example: with Obtained already published this whole block is skipped; with null or
        // Required the info is refreshed and the form flow runs.
        if (currentResult == null || !currentResult.canRequestAds) {
            requestConsentInfo(activity)
            AnalyticsHelper.logConsentCompleted(analytics)
            // The form is shown only if UMP reports it required; the returned error is not
            // checked, the result is read from the status next.
            loadAndShowConsentForm(activity)
            updateResult()
        }
        // Unknown covers the case where the flow still holds null.
        return resultFlow.value ?: ConsentResult.Unknown
    }

    override fun canShowPrivacyOptions(): Boolean {
        // Offered only to users not skipped and only when UMP reports the privacy options
        // requirement as REQUIRED.
        return !shouldSkipConsent()
            && consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    private fun isConsentRequestDisabled(): Boolean {
        // A disabled flag makes shouldSkipConsent true, so no consent request is made.
        return !configuration.get(ConfigKeys.PH_CONSENT_REQUEST_ENABLED)
    }

    private fun shouldSkipConsent() = preferences.isPremium() || isConsentRequestDisabled()

    fun isConsentFormShown(): Boolean {
        // True whenever the stored status is Obtained, even if consent was given in an earlier
        // session.
        return (resultFromStatus(consentInformation) == ConsentResult.Obtained).also {
            Logger.log("ConsentManager: isConsentFormShown - $it")
        }
    }

    // the first status seen in this session was Required and the status is Obtained now
    fun isConsentFormShownInSession(): Boolean {
        val prevResult = firstSessionResult
        val currentStatus = resultFromStatus(consentInformation)
        return (prevResult == ConsentResult.Required && currentStatus == ConsentResult.Obtained).also {
            Logger.log("ConsentManager: isConsentFormShownInCurrentSession - $it")
        }
    }

    /**
     * Turns the UMP callback into a suspend call that resumes with the FormError, or null on
     * success.
     */
    private suspend fun loadAndShowConsentForm(activity: Activity) = suspendCancellableCoroutine<FormError?> { cont ->
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            Logger.log("ConsentManager: loadAndShowConsentFormIfRequired completed. Error - ${formError?.message}")
            cont.resume(formError)
        }
    }

    private fun updateResult(result: ConsentResult? = null) {
        // An explicit result wins; with no argument the result comes from the current consent
        // status.
        resultFlow.tryEmit(result ?: resultFromStatus(consentInformation))
    }

    private suspend fun requestConsentInfo(activity: Activity) = suspendCancellableCoroutine<FormError?> { cont ->
        val debugSettings = ConsentDebugSettings.Builder(application)
            .build()
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .setConsentDebugSettings(debugSettings)
            .build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                Logger.log("ConsentManager: requestConsentInfoUpdate SUCCESS")
                // Later successful updates leave the first recorded status untouched.
                if (firstSessionResult == null) {
                    firstSessionResult = resultFromStatus(consentInformation)
                }
                cont.resume(null)
            },
            { formError ->
                Logger.log("ConsentManager: requestConsentInfoUpdate FAILED. Error - ${formError.message}")
                cont.resume(formError)
            }
        )
    }

    fun showPrivacyOptionsForm(activity: Activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            Logger.log("ConsentManager: ConsentForm was closed")
        }
    }

    private fun resultFromStatus(consentInformation: ConsentInformation): ConsentResult {
        // Example: OBTAINED maps to Obtained, while any status not listed, such as UNKNOWN, maps
        // to Unknown.
        return when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentResult.NotRequired
            ConsentInformation.ConsentStatus.REQUIRED -> ConsentResult.Required
            ConsentInformation.ConsentStatus.OBTAINED -> ConsentResult.Obtained
            else -> ConsentResult.Unknown
        }
    }

    private suspend fun awaitActivity() = suspendCancellableCoroutine<Activity> { continuation ->
        val waiter = ActivityStartWaiter(continuation, this)
        // Unregisters the callback if the waiting coroutine is cancelled before any activity
        // starts.
        continuation.invokeOnCancellation { application.unregisterActivityLifecycleCallbacks(waiter) }
        application.registerActivityLifecycleCallbacks(waiter)
    }

    /**
     * Suspends until the flow holds a non-null result.
     */
    private suspend fun awaitCurrentResult() = resultFlow.filterNotNull().first()

    private class ActivityStartWaiter(
        private val continuation: CancellableContinuation<Activity>,
        private val manager: ConsentManager,
    ) : ActivityLifecycleAdapter() {
        override fun onActivityStarted(activity: Activity) {
            // The isActive check keeps a cancelled or already resumed continuation from being
            // resumed again; unregistering stops later activity starts from reaching this
            // callback.
            if (continuation.isActive) {
                manager.application.unregisterActivityLifecycleCallbacks(this)
                continuation.resume(activity)
            }
        }
    }
}
