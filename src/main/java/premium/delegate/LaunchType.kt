package premium.delegate

/** Why a paywall was opened: on an app relaunch, or as the start-like-pro step of the onboarding. */
enum class LaunchType {
    /**
     * Matched by name from intent extras, so renaming a constant breaks older launches.
     */
    RELAUNCH,
    START_LIKE_PRO
}
