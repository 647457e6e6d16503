package com.telriro.premiumhelper

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The library's persistent state, in its own SharedPreferences file. */
class PreferencesStore(context: Context) {
    private val prefs = context.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE)

    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    private val premium = MutableStateFlow(prefs.getBoolean("has_active_purchase", false))

    /** Whether the user has an active purchase, and every change of it. */
    val premiumState: StateFlow<Boolean> = premium

    fun isPremium(): Boolean = premium.value

    fun setPremium(premium: Boolean) {
        prefs.edit().putBoolean("has_active_purchase", premium).apply()
        this.premium.value = premium
    }
}
