/*
 * Reports the AdServices SDK extension version on Android 13 (TIRAMISU) and later, and the S
 * extension version on Android 12 and 12L, returning 0 at other API levels. Each platform call
 * sits in its own nested object marked with the API level it needs, and the outer functions check
 * SDK_INT before reaching it.
 */
package ads.sdk

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

internal object AdServicesVersions {
    fun getAdServicesVersion(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AdServicesExtensionVersion.getAdServicesExtensionVersion()
        } else {
            0
        }
    }

    fun getAdServicesModuleVersion(): Int {
        return when (Build.VERSION.SDK_INT) {
            // Only S and S_V2 match here, so TIRAMISU and later also get 0 from this function.
            Build.VERSION_CODES.S_V2, Build.VERSION_CODES.S -> Extension31Version.getExtensionVersion31()
            else -> 0
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    internal object Extension31Version {
        fun getExtensionVersion31(): Int {
            return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    internal object AdServicesExtensionVersion {
        fun getAdServicesExtensionVersion(): Int {
            return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
        }
    }
}
