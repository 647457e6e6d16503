/*
 * Navigation requests from the screen: close it, or open an activity class.
 */
package app.premium.ui

import android.app.Activity

sealed interface NavigationEvent {
    data object Close : NavigationEvent
    data class OpenActivity(val activityClass: Class<out Activity>) : NavigationEvent
}
