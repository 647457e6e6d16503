// Stand-in for androidx.core's bundleOf (core-ktx is Android-only and not served on Maven Central):
// a Bundle holding the given pairs.
package androidx.core.os

import android.os.Bundle

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle().apply {
    for ((key, value) in pairs) {
        // Null, Long and other types throw here; androidx.core's bundleOf accepts them.
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value type ${value?.javaClass?.name} for key \"$key\"")
        }
    }
}
