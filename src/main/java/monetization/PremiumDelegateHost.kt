package monetization

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.premium.ui.NavigationEvent
import premium.delegate.PaywallDelegate

/**
 * Carries out the state holder's navigation events for the activity while it is composed: Close
 * finishes the activity, OpenActivity starts the given activity (and, by default, finishes this one).
 */
@Composable
fun PremiumDelegateHost(activity: Activity, monetizationStateHolder: PaywallDelegate<*>, mode: PremiumDelegateHost.Mode) {
    LaunchedEffect(monetizationStateHolder) {
        monetizationStateHolder.navigationEvents.collect { event ->
            if (event is NavigationEvent.OpenActivity) activity.startActivity(Intent(activity, event.activityClass))
            if (event is NavigationEvent.Close || mode.finishOnOpen) activity.finish()
        }
    }
}

object PremiumDelegateHost {
    /** finishOnOpen: opening another activity also finishes the hosting one. */
    class Mode(val finishOnOpen: Boolean) {
        companion object {
            fun default() = Mode(finishOnOpen = true)
        }
    }
}
