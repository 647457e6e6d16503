package events

import com.telriro.premiumhelper.PreferencesStore

/** The paywall's own records in the library's preferences. */
object PaywallEvents {
    /** Records when a paywall last showed its offers. */
    fun markShown(preferences: PreferencesStore) = preferences.putLong("paywall_shown_timestamp", System.currentTimeMillis())
}
