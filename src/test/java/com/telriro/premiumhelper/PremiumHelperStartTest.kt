/*
 * Starts the library through the app's Application, with remote config switched on by system
 * properties and aimed at a MockWebServer. Each test queues at most one response and then calls
 * getApplication. With lazy loading, that call is when the Application is created, so setUp's
 * properties are already in place. The tests then read the merged configuration, the server's
 * request count and the fetch timestamp kept in the library's preferences.
 */
package com.telriro.premiumhelper

import app.startedLibrary
import com.norsaro.speedometer.MyApplication
import config.ConfigKeys
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** The library's start (J3) through the app's real Application, created after the settings are made. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PremiumHelperStartTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("speedometer.toto_enabled", "true")
        System.setProperty("speedometer.toto_url", server.url("/config.json").toString())
    }

    @After
    fun tearDown() {
        // Set back to false rather than left true, since system properties outlive the test and
        // would make later tests in this JVM fetch.
        System.setProperty("speedometer.toto_enabled", "false")
        server.shutdown()
    }

    private fun startApp(): PremiumHelper {
        // Forces creation of the lazily loaded Application, whose start reads the properties set
        // in setUp.
        RuntimeEnvironment.getApplication()
        return startedLibrary()
    }

    @Test
    fun remoteConfigOverridesDefaultsAndIsCappedOnTheNextStart() {
        server.enqueue(MockResponse().setBody("""{"rate_us_count": 7, "show_trial_on_cta": false}"""))

        val helper = startApp()

        assertEquals(1, server.requestCount)
        assertEquals(7, helper.configuration[ConfigKeys.PH_RATE_US_COUNT])
        assertEquals(false, helper.configuration[ConfigKeys.PH_SHOW_TRIAL_ON_CTA])
        // This key is absent from the response, so its default stays.
        assertEquals("support@norsaro.com", helper.configuration[ConfigKeys.PH_SUPPORT_EMAIL])
        assertTrue(helper.preferences.getLong("toto_get_config_timestamp", 0L) > 0L)

        (RuntimeEnvironment.getApplication() as MyApplication).onCreate()
        // Running onCreate again gives a fresh PremiumHelper. With the timestamp stored, no second
        // request is made, yet the fetched 7 is still applied.
        val restarted = startApp()

        assertTrue(restarted !== helper)
        assertEquals(1, server.requestCount)
        assertEquals(7, restarted.configuration[ConfigKeys.PH_RATE_US_COUNT])
    }

    @Test
    fun failedFetchKeepsDefaultsAndStoresNoTimestamp() {
        server.enqueue(MockResponse().setResponseCode(500))

        val helper = startApp()

        assertEquals(1, server.requestCount)
        assertEquals(3, helper.configuration[ConfigKeys.PH_RATE_US_COUNT])
        assertEquals(0L, helper.preferences.getLong("toto_get_config_timestamp", 0L))
    }

    @Test
    fun disabledRemoteConfigMakesNoRequest() {
        // Overrides setUp before the Application exists, so the start sees the flag off.
        System.setProperty("speedometer.toto_enabled", "false")

        startApp()

        assertEquals(0, server.requestCount)
    }
}
