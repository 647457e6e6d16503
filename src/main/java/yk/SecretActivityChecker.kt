package yk

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager

/**
 * Whether the library's debug tools are on for this app. The manifest declares the hidden component
 * com.telriro.premiumhelper.SecretActivity disabled, so they are off for every user until a developer
 * enables it: `adb shell pm enable <package>/com.telriro.premiumhelper.SecretActivity` (`pm disable`
 * turns them off again).
 */
object SecretActivityChecker {
    private const val SECRET_ACTIVITY = "com.telriro.premiumhelper.SecretActivity"

    /**
     * Only an explicit ENABLED passes. The default state follows the manifest's disabled
     * declaration and counts as off.
     */
    fun check(application: Application): Boolean =
        application.packageManager.getComponentEnabledSetting(ComponentName(application, SECRET_ACTIVITY)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
}
