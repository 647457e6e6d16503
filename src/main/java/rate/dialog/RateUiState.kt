package rate.dialog

import androidx.annotation.StringRes

/**
 * What the rate dialog shows: star1Selected to star5Selected are the five stars,
 * showSupportButton shows the support button with supportButtonText, showStoreButton shows the
 * store button and storeButtonEnabled enables it.
 */
internal data class RateUiState(
    val star1Selected: Boolean,
    val star2Selected: Boolean,
    val star3Selected: Boolean,
    val star4Selected: Boolean,
    val star5Selected: Boolean,
    val showSupportButton: Boolean,
    @StringRes val supportButtonText: Int,
    val showStoreButton: Boolean,
    val storeButtonEnabled: Boolean,
)
