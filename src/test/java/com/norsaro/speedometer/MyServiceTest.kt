/*
 * Creates MyService with Robolectric and calls onStartCommand directly. It checks that the service
 * answers START_NOT_STICKY and runs in the foreground with notification id 1. The notification is
 * on the "my_channel_01" channel, which the service creates under the name "Speedometer GPS".
 */
package com.norsaro.speedometer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.norsaro.speedometer.Service.MyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {

    @Test
    fun startCommandPostsForegroundNotificationOnItsChannel() {
        val service = Robolectric.buildService(MyService::class.java).create().get()

        // Calls with a null intent, no flags and start id 1.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel("my_channel_01")
        assertEquals("Speedometer GPS", channel.name)
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("my_channel_01", notification.channelId)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        // The notification stays attached to the foreground state.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
    }
}
