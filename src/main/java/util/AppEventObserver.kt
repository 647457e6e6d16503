package util

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Tells its listener when the consent that a consent platform stores (the IAB TCF "IABTCF_" keys
 * in the default preferences) changes. Keep a reference: preferences hold listeners weakly.
 */
class AppEventObserver(private val application: Application) {

    fun interface Listener {
        fun onEvent()
    }

    /**
     * Kept in a field because the preferences hold their listeners weakly, so this reference is
     * what keeps it alive.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    @Suppress("DEPRECATION")
    fun setListener(listener: Listener) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // The previous wrapper is dropped first, so a second setListener replaces the listener
        // rather than adding another one.
        prefsListener?.let { prefs.unregisterOnSharedPreferenceChangeListener(it) }
        prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("IABTCF_") == true) listener.onEvent()
        }.also { prefs.registerOnSharedPreferenceChangeListener(it) }
    }
}
