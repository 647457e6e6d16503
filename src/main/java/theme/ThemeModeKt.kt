/*
 * Returns DARK only when the configuration's night-mode bits say yes; otherwise it returns LIGHT,
 * never UNKNOWN.
 */
package theme

import android.content.Context
import android.content.res.Configuration

fun Context.getThemeMode(): ThemeMode =
    if((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
        ThemeMode.DARK
    } else{
        ThemeMode.LIGHT
    }
