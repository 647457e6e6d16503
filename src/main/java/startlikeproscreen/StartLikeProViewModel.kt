package startlikeproscreen

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import app.premium.ui.PremiumViewModel
import premium.delegate.LaunchType
import premium.delegate.PaywallArgs

/** The paywall of the onboarding: launched as START_LIKE_PRO unless its intent says otherwise. */
class StartLikeProViewModel(application: Application, savedStateHandle: SavedStateHandle) :
    PremiumViewModel(application, savedStateHandle.apply {
        /**
         * Set before the base view model reads its arguments. A launch type the intent already
         * gives is kept.
         */
        if (!contains(PaywallArgs.KEY_LAUNCH_TYPE)) set(PaywallArgs.KEY_LAUNCH_TYPE, LaunchType.START_LIKE_PRO.name)
    })
