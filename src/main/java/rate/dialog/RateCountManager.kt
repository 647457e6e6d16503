/*
 * Caps how often the rate prompt may appear by keeping a shown-count in preferences and comparing
 * it with a configured maximum. On construction, if no count has been stored yet, the count is
 * seeded from the relaunch count. canShowRate reads the stored count against the maximum, and
 * onRateUiShown adds one, so each display must call it for later checks to see it.
 */
package rate.dialog

import com.telriro.premiumhelper.PreferencesStore
import config.ConfigKeys
import config.Configuration
import logging.Logger

internal class RateCountManager(
    configuration: Configuration,
    private val preferences: PreferencesStore
) {
    private val tag: String = "[RateCountManager]"

    init {
        if (!preferences.hasRateCount()) {
            // Integer division: a relaunch count of 7 seeds a rate count of 2.
            val relaunchRateDialogCount = preferences.relaunchCount / 3
            Logger.d("$tag: relaunchRateDialogCount: $relaunchRateDialogCount")
            preferences.setRateCount(relaunchRateDialogCount)
        }
    }

    /**
     * Read from configuration on first use, then cached for this instance.
     */
    private val maxRateCount: Lazy<Int> = lazy { readMaxRateCount(configuration) }

    private fun getMaxRateCount(): Int = maxRateCount.value

    companion object {
        private fun readMaxRateCount(configuration: Configuration): Int {
            return configuration.get(ConfigKeys.PH_RATE_US_COUNT)
        }
    }

    fun canShowRate() : Boolean {
        val rateCount: Int = preferences.rateCount
        // With count 2 and maximum 3 this allows; a maximum of 0 never allows.
        val allowed= rateCount < getMaxRateCount()
        Logger.d("$tag: rateCount: $rateCount, rateMaxCount: ${getMaxRateCount()}, allowed: $allowed")
        return allowed
    }

    fun onRateUiShown() {
        Logger.d("$tag: rateUiShowed, incrementing rate count")
        preferences.incrementRateCount()
    }
}
