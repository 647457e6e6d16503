package rate.dialog

import androidx.annotation.StringRes

/**
 * What the rate dialog shows: page1 to page4 and showShareExperience are stars one to five,
 * closeButton shows the support button with headerText, rateEnabled shows the store button and
 * showRateDialogHeader enables it.
 */
internal data class RateUiState(
    val page1: Boolean,
    val page2: Boolean,
    val page3: Boolean,
    val page4: Boolean,
    val showShareExperience: Boolean,
    val closeButton: Boolean,
    @StringRes val headerText: Int,
    val rateEnabled: Boolean,
    val showRateDialogHeader: Boolean,
)
