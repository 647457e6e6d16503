package consent

import android.app.Activity

/** The consent flow logic that wraps the UMP library calls. */
interface ConsentFlow {

    /** Contains the consent logic and returns a final [ConsentResult]. */
    suspend fun gatherConsent(activity: Activity): ConsentResult

    /**
     * Indicates whether a privacy options entry point should be offered to the user.
     */
    fun canShowPrivacyOptions(): Boolean
}
