package com.telriro.premiumhelper

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The library's persistent state, in its own SharedPreferences file. */
class PreferencesStore(context: Context) {
    private val prefs = context.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE)

    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    /**
     * apply() writes to disk in the background; the new value can be read at once.
     */
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * Read from the file once, at construction. Later changes go through setPremium, which updates
     * both the file and this flow.
     */
    private val premium = MutableStateFlow(prefs.getBoolean("has_active_purchase", false))

    /** Whether the user has an active purchase, and every change of it. */
    val premiumState: StateFlow<Boolean> = premium

    fun isPremium(): Boolean = premium.value

    fun setPremium(premium: Boolean) {
        // The file is written before the flow changes, so collectors never see a value the file
        // lacks.
        prefs.edit().putBoolean("has_active_purchase", premium).apply()
        this.premium.value = premium
    }

    /** How many rate dialogs were shown. */
    val rateCount: Int get() = prefs.getInt("rate_count", 0)

    /**
     * Tells "never set" apart from a count set to 0.
     */
    fun hasRateCount(): Boolean = prefs.contains("rate_count")

    fun setRateCount(count: Int) = prefs.edit().putInt("rate_count", count).apply()

    fun incrementRateCount() = setRateCount(rateCount + 1)

    /** How many relaunch paywalls the user has left; the session manager's markRelaunch() adds to it. */
    val relaunchCount: Int get() = prefs.getInt("relaunch_count", 0)

    fun incrementRelaunchCount() = prefs.edit().putInt("relaunch_count", relaunchCount + 1).apply()
}
