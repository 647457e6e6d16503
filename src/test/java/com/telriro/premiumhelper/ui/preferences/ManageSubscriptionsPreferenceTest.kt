/*
 * Puts a preference screen holding only a ManageSubscriptionsPreference into a HistoryActivity and
 * reads the rows it shows. The row appears only for a premium user. It disappears when the remote
 * "show_manage_subscriptions_settings_item" value is "false". A click on it starts a view intent
 * for the store's subscription page of this package.
 */
package com.telriro.premiumhelper.ui.preferences

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import app.buyPremium
import androidx.preference.PreferenceFragmentCompat
import com.norsaro.speedometer.Activities.HistoryActivity
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.preferences.common.ManageSubscriptionsPreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManageSubscriptionsPreferenceTest {

    /**
     * The smallest settings screen: just the preference under test, with a fixed title to look
     * for.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).apply {
                addPreference(ManageSubscriptionsPreference(requireContext()).apply { title = "Manage subscriptions" })
            }
        }
    }

    private val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()

    private fun openSettings(): ViewGroup {
        val fragment = SettingsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        // Runs the pending commit so the fragment and its rows exist before the view is read.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.view as ViewGroup
    }

    /**
     * Casts each row to TextView, so a row of any other view type fails the test.
     */
    private fun ViewGroup.titles() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun shownOnlyToPremiumUsersWhileTheRemoteFlagIsOn() {
        val helper = PremiumHelper.getInstance()
        val screen = openSettings()
        assertEquals(emptyList<String>(), screen.titles())

        buyPremium(activity)
        // The open screen updates after the purchase without being reopened.
        assertEquals(listOf("Manage subscriptions"), screen.titles())

        helper.configuration.remoteValues = mapOf("show_manage_subscriptions_settings_item" to "false")
        // A fresh screen is opened to read the changed remote flag.
        assertEquals(emptyList<String>(), openSettings().titles())
    }

    @Test
    fun clickOpensTheStoresSubscriptionManagement() {
        buyPremium(activity)

        openSettings().getChildAt(0).performClick()

        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.norsaro.speedometergps", intent.dataString)
    }
}
