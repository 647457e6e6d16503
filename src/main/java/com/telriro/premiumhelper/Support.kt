package com.telriro.premiumhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Contact with the app's support by e-mail; premium users write to the VIP address. */
class Support(private val preferences: PreferencesStore) {
    fun contactSupport(activity: Activity, email: String, vipEmail: String) {
        // The address is chosen at call time from the stored premium flag.
        val address = if (preferences.isPremium()) vipEmail else email
        activity.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.applicationInfo.loadLabel(activity.packageManager).toString())
        )
    }
}
