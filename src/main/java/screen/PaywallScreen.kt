package screen

import android.content.Intent
import androidx.lifecycle.LifecycleOwner

/** The activity a paywall runs in: its presenter follows its lifecycle and navigates from it. */
interface PaywallScreen : LifecycleOwner {
    /**
     * The presenter calls this after every navigation event.
     */
    fun finish()
    fun startActivity(intent: Intent)
}
