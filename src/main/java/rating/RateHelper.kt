package rating

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.telriro.premiumhelper.PremiumHelper
import rate.dialog.RateBarDialog
import rate.dialog.RateCountManager
import rate.dialog.RateResult
import rate.dialog.RateSource

/**
 * Offers the rate dialog from a paywall: a prompt is due while fewer dialogs than the configured
 * limit were shown, and each dialog shown counts toward it.
 */
class RateHelper(context: Context) {
    private val countManager = PremiumHelper.getInstance().let { RateCountManager(it.configuration, it.preferences) }

    /**
     * FromRelaunch is the only prompt given here.
     */
    fun getPrompt(): RateSource? = if (countManager.canShowRate()) RateSource.FromRelaunch else null

    fun show(activity: FragmentActivity, prompt: RateSource, listener: RateResult.RateCompleteListener? = null) {
        // -1: no theme, the dialog keeps its default style.
        RateBarDialog.show(activity.supportFragmentManager, -1, prompt.name, listener)
        // Counted on every show, whatever the user then does in the dialog.
        countManager.onRateUiShown()
    }
}
