package com.telriro.premiumhelper

import android.content.Context

/** The library's persistent state, in its own SharedPreferences file. */
class PreferencesStore(context: Context) {
    private val prefs = context.getSharedPreferences("premium_helper_data", Context.MODE_PRIVATE)

    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun isPremium(): Boolean = prefs.getBoolean("has_active_purchase", false)

    fun setPremium(premium: Boolean) = prefs.edit().putBoolean("has_active_purchase", premium).apply()
}
