/*
 * Checks that a tracked login auth event reaches the local analytics service only while reporting
 * is enabled. Each event carries a distinct description, and the recorded events are searched for
 * it.
 */
package com.adobe.creativesdk.foundation.adobeinternal.analytics

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent
import localserver.AnalyticsService
import localserver.LocalServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdobeAnalyticsManagerTest {
    /**
     * Ends and sends a new login auth event whose description is the given text.
     */
    private fun track(info: String) = AdobeAnalyticsETSAuthEvent("login").apply { trackInfo(info) }.endAndTrackEvent()

    private fun recorded(info: String) = AnalyticsService.events().any { it.asJsonObject.get("event.description")?.asString == info }

    @Test
    fun eventsReachTheAnalyticsServiceOnlyWhileReportingIsEnabled() {
        LocalServer.start()
        val manager = AdobeAnalyticsManager.getInstance()
        track("while disabled")
        manager.enableAnalyticsReporting()
        try {
            track("while enabled")
            repeat(100) { if (!recorded("while enabled")) Thread.sleep(50) }
        } finally {
            manager.disableAnalyticsReporting()
        }
        track("disabled again")
        // The pause gives an event sent while reporting is off time to arrive, so its absence
        // below actually shows it was not sent.
        Thread.sleep(300)
        assertTrue(recorded("while enabled"))
        assertFalse(recorded("while disabled") || recorded("disabled again"))
    }
}
