package com.telriro.premiumhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

/** Sends the user to this app's page in the store, where it is rated (the store is not part of this app). */
class StoreRating {
    fun openGooglePlay(activity: Activity, withDelay: Boolean) {
        val open = Runnable {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}"))
            )
        }
        // The delayed open is posted to the main looper 500 ms later, and the activity is held
        // until then.
        if (withDelay) Handler(Looper.getMainLooper()).postDelayed(open, STORE_DELAY_MS) else open.run()
    }

    private companion object {
        const val STORE_DELAY_MS = 500L
    }
}
