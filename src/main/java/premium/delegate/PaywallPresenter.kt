package premium.delegate

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.premium.ui.NavigationEvent
import app.premium.ui.ResultState
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.launch
import loader.PaywallLoader
import screen.PaywallScreen

/**
 * Shows the delegate's offer state on the view while the screen is started, and carries out its
 * navigation events: close finishes the screen, open starts the activity in its place.
 */
class PaywallPresenter<T>(
    private val screen: PaywallScreen,
    private val delegate: PaywallDelegate<T>,
    private val view: View<T>,
) {
    interface View<T> : PaywallLoader.Callback {
        fun onSuccess(data: T)
    }

    init {
        screen.lifecycleScope.launch {
            // Collection stops when the screen stops and starts again when it starts; the state
            // flow then replays its latest value.
            screen.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Launched separately because collect never returns, and that would block the
                // navigation collection.
                launch { delegate.offerState.collect(::show) }
                delegate.navigationEvents.collect(::navigate)
            }
        }
    }

    private fun show(state: ResultState<T>) = when (state) {
        is ResultState.Loading -> view.onLoading()
        is ResultState.Success -> view.onSuccess(state.data)
        is ResultState.Failed -> view.onError(state.error)
    }

    private fun navigate(event: NavigationEvent) {
        if (event is NavigationEvent.OpenActivity) {
            // The intent is built on the application context but started from the screen.
            screen.startActivity(Intent(PremiumHelper.getInstance().application, event.activityClass))
        }
        // Any event finishes the screen, after the new activity has started for an open event.
        screen.finish()
    }
}
