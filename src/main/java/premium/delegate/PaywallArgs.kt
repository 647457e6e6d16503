package premium.delegate

import androidx.lifecycle.SavedStateHandle

/** A paywall's launch arguments, read from the extras of the intent that opened it. */
data class PaywallArgs(val launchType: LaunchType, val trigger: String?) {
    companion object {
        const val KEY_LAUNCH_TYPE = "launch_type"
        const val KEY_TRIGGER = "trigger"

        /** The launch type may be given as a LaunchType or its name; without one it is a relaunch. */
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle) = PaywallArgs(
            launchType = LaunchType.entries.firstOrNull { it.name == savedStateHandle.get<Any>(KEY_LAUNCH_TYPE)?.toString() }
                ?: LaunchType.RELAUNCH,
            trigger = savedStateHandle.get<String>(KEY_TRIGGER)
        )
    }
}
