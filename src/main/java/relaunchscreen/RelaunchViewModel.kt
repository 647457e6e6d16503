package relaunchscreen

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import app.premium.ui.PremiumViewModel

/** The paywall shown on an app relaunch. */
class RelaunchViewModel(application: Application, savedStateHandle: SavedStateHandle) :
    PremiumViewModel(application, savedStateHandle)
