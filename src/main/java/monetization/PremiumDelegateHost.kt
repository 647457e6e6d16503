package monetization

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.premium.ui.NavigationEvent
import premium.delegate.PaywallDelegate

/**
 * Carries out the state holder's navigation events for the activity while it is composed: Close
 * finishes the activity, OpenActivity starts the given activity in its place.
 */
@Composable
fun PremiumDelegateHost(activity: Activity, monetizationStateHolder: PaywallDelegate<*>, mode: PremiumDelegateHost.Mode) {
    // Keyed on the holder. A new holder restarts the collection, and leaving the composition stops
    // it.
    LaunchedEffect(monetizationStateHolder) {
        monetizationStateHolder.navigationEvents.collect { event ->
            if (event is NavigationEvent.OpenActivity) activity.startActivity(Intent(activity, event.activityClass))
            // Every event finishes the activity; OpenActivity starts the new one first.
            activity.finish()
        }
    }
}

object PremiumDelegateHost {
    /** How the host carries out navigation; the default (and only) mode replaces the activity. */
    object Mode {
        /**
         * Returns the object itself.
         */
        fun default() = this
    }
}
