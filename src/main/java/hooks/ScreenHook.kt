package hooks

/** Marks an activity as a screen that the library itself shows (a paywall); it has no members to call. */
interface ScreenHook
