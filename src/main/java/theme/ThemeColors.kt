package theme

import android.content.Context
import android.util.TypedValue

/** Colors read from the context's theme. */
object ThemeColors {
    /** The color the theme attribute holds, directly or through a color resource; the default when the theme has none. */
    fun getColorOrDefault(context: Context, attr: Int, default: Int): Int {
        val value = TypedValue()
        // Resolving references follows an attribute that points to another attribute or resource.
        if (!context.theme.resolveAttribute(attr, value, true)) return default
        // A nonzero resourceId means a colour resource. Otherwise data holds the literal ARGB
        // value.
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }
}
