package provider

import android.content.Context
import app.premium.ui.PhPremiumUiSuccess
import config.ConfigKeys
import config.Configuration
import kotlinx.coroutines.CoroutineScope
import premium.delegate.PaywallArgs
import premium.delegate.PremiumVMDelegate
import theme.getThemeMode

/** Builds the server-driven paywall's state holder; its analytics name the paywall URL as the layout. */
class VmDelegateProvider(private val configuration: Configuration, private val context: Context) {
    /**
     * Each call builds a new delegate tied to the given scope. The theme mode is read at this
     * moment.
     */
    fun provide(scope: CoroutineScope, args: PaywallArgs) = PremiumVMDelegate<PhPremiumUiSuccess>(
        scope = scope,
        args = args,
        layoutId = configuration[ConfigKeys.PH_PAYWALL_URL],
        screenMode = context.getThemeMode(),
    )
}
