package premium.delegate

import app.premium.ui.NavigationEvent
import app.premium.ui.ResultState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What a paywall screen shows: the offers' state, and one-shot navigation requests. */
interface PaywallDelegate<T> {
    /**
     * A StateFlow, so a new collector gets the current state at once.
     */
    val offerState: StateFlow<ResultState<T>>
    val navigationEvents: Flow<NavigationEvent>
}
