package com.telriro.premiumhelper.ui.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.telriro.premiumhelper.PremiumHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A settings item that follows the user's premium state while it is on a screen: it is told the
 * current state when attached and again on every change. A locked item does not respond to clicks
 * from users who are not premium.
 */
open class PremiumPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs) {

    protected val preferenceHelper = PreferenceHelper()
    private var scope: CoroutineScope? = null

    override fun onAttached() {
        super.onAttached()
        // A new scope on every attach. Main.immediate applies the state without waiting for a
        // dispatch when this is already on the main thread.
        scope = CoroutineScope(Job() + Dispatchers.Main.immediate).also { scope ->
            PremiumHelper.getInstance().preferences.premiumState.onEach { isPremium ->
                isEnabled = isPremium || !preferenceHelper.lockEnabled
                onPremiumStateChanged(isPremium)
            }.launchIn(scope)
        }
    }

    override fun onDetached() {
        // Cancelled before super so that a detached item gets no more updates.
        scope?.cancel()
        scope = null
        super.onDetached()
    }

    /**
     * Called on the main thread, after isEnabled has been set for the same state.
     */
    open fun onPremiumStateChanged(isPremium: Boolean) {}

    class PreferenceHelper {
        var lockEnabled = true
            private set

        fun setLockEnabled(enabled: Boolean) {
            lockEnabled = enabled
        }
    }
}
