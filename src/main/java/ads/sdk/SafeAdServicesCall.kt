/*
 * Runs a caller-supplied factory with a context and turns a NoClassDefFoundError into a null
 * result plus a debug log that includes the S extension version.
 */
package ads.sdk

import android.content.Context
import android.util.Log

internal object SafeAdServicesCall {

    // Returns null when the adservices classes are missing at runtime.
    fun <T> runIfAdServicesAvailable(context: Context, tag: String, manager: (Context) -> T): T? {
        // Only NoClassDefFoundError is caught; any other throwable from manager reaches the
        // caller.
        return try {
            manager(context)
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            Log.d(
                tag,
                "Unable to find adservices code, check manifest for uses-library tag, versionS=${AdServicesVersions.getAdServicesModuleVersion()}"
            )
            null
        }
    }
}
