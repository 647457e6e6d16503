/*
 * Settings item that opens the billing client's subscription management for the given context. It
 * is shown only to premium users, and only when the configuration flag enables it.
 */
package com.telriro.premiumhelper.ui.preferences.common

import android.content.Context
import android.util.AttributeSet
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.preferences.PremiumPreference
import config.ConfigKeys

class ManageSubscriptionsPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : PremiumPreference(context, attrs) {

    init {
        preferenceHelper.setLockEnabled(false)
        setOnPreferenceClickListener {
            PremiumHelper.getInstance().billingClientLifecycle.manageSubscriptions(context)
            // Returning true marks the click as handled.
            true
        }
    }

    override fun onPremiumStateChanged(isPremium: Boolean) {
        val showItem = PremiumHelper.getInstance().configuration.get(ConfigKeys.PH_SHOW_MANAGE_SUBSCRIPTIONS_SETTINGS_ITEM)
        // For example, a premium user with the configuration flag set to false does not see the
        // item.
        isVisible = isPremium && showItem
    }
}
