/*
 * Robolectric tests for the Status tab and the incident details screen. StatusTestData.install
 * replaces the local server's token and events endpoints, so each test adds the incidents it
 * wants, or makes the token call fail, before opening the tab. Tests check row counts and colours,
 * the intent a tapped event starts, the details screen built from that intent, and the subscribe
 * flow through a one-time jump URL. Started activities are only recorded, so a test captures an
 * intent and launches it itself.
 */
package com.adobe.ultimatesuccess.pages

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.StatusDetailsActivity
import com.adobe.ultimatesuccess.Activities.WebviewActivity
import com.adobe.ultimatesuccess.bottom_navigation.tabs.StatusScreen
import com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel
import com.adobe.ultimatesuccess.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(AndroidJUnit4::class)
class StatusTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        signIn()
        // Resets the incidents and the call counters left by the previous test.
        StatusTestData.install()
        CountingWebView.loads.clear()
    }

    // The Status tab is hosted here until the tab shell (BottomNavigationActivity) is in the build.
    private fun openStatusTab(): ActivityScenario<ComponentActivity> =
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { StatusScreen(rememberNavController()) } }

    /** The colour a row hands to the details screen when its event is tapped. */
    private fun colourOf(eventId: String): String {
        // The event row is present only once its product's list is expanded.
        compose.onNodeWithText("Event ID #$eventId").performClick()
        // Reads the colour from the model sent as the STATUS_DETAILS extra.
        return (shadowOf(app).nextStartedActivity.getSerializableExtra("STATUS_DETAILS") as ProductStatusDispalyItemModel).color
    }

    @Test
    fun statusTabColoursProductsBySeverityOfTheirOpenIncident() {
        // Two open incidents on two products; every other product stays available.
        StatusTestData.incidents.add(StatusTestData.incident("INC-1", "503470", "Adobe Experience Manager", "Major"))
        StatusTestData.incidents.add(StatusTestData.incident("INC-2", "503467", "Adobe Analytics", "Minor"))
        openStatusTab()
        // Waits in real time for the token and events calls to be answered and rendered.
        compose.awaitAnswer { compose.onAllNodesWithText("Adobe Experience Manager").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Major").assertExists()
        compose.onNodeWithText("Minor").assertExists()
        // There are 24 products in all, as the no-incident test shows, and the two with incidents
        // are not counted: 24 - 2 = 22.
        compose.onAllNodesWithText("Available").assertCountEquals(22)
        compose.onAllNodesWithContentDescription("Status is green").assertCountEquals(22)
        // Expands both incident rows so that their event IDs can be tapped.
        compose.onAllNodesWithContentDescription("Click to expand list").apply { get(0).performClick(); get(1).performClick() }
        // Minor and Major map to different colours; each tap also consumes one recorded intent.
        assertEquals("#f68523", colourOf("INC-2"))
        assertEquals("#ea3829", colourOf("INC-1"))
    }

    @Test
    fun aRowOpensTheIncidentDetails() {
        StatusTestData.incidents.add(StatusTestData.incident("INC-1", "503470", "Adobe Experience Manager", "Major"))
        val tab = openStatusTab()
        compose.awaitAnswer { compose.onAllNodesWithText("Major").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Click to expand list").performClick()
        compose.onNodeWithText("Event ID #INC-1").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(StatusDetailsActivity::class.java.name, intent.component!!.className)
        // Closes the tab before opening the details screen from the captured intent.
        tab.close()

        ActivityScenario.launch<StatusDetailsActivity>(intent)
        // The product name shows three times on the details screen.
        compose.onAllNodesWithText("Adobe Experience Manager").assertCountEquals(3)
        for (text in listOf("INC-1", "Opened", "NA, EMEA", "2025-03-01 09:00 UTC", "Some authors cannot publish", "Engineers are investigating.")) {
            compose.onNodeWithText(text).assertExists()
        }
        // Major appears for the product and for its history entry, because incident() sets the
        // severity in both places.
        compose.onAllNodesWithText("Major").assertCountEquals(2)
        compose.onAllNodesWithText("2025-03-01 10:15 UTC").assertCountEquals(2)
    }

    @Test
    fun subscribeLoadsTheOneTimeJumpUrlWithItsTargetOnce() {
        // Built by hand with positional arguments that mirror the INC-1 test incident, so the
        // details screen can be opened without the tab.
        val item = ProductStatusDispalyItemModel("INC-1", "503470", "Major", "Opened", "Adobe Experience Manager",
            "2025-03-01 09:00 UTC", "", "Investigating", "Engineers are investigating.", "Publishing delays",
            "2025-03-01 10:15 UTC", "Major", "Some authors cannot publish", "NA, EMEA", "#ea3829")
        ActivityScenario.launch<StatusDetailsActivity>(Intent(app, StatusDetailsActivity::class.java).putExtra("STATUS_DETAILS", item))
        compose.onNodeWithText("Subscribe").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        // Subscription target: the incident id and then the product id, each followed by a slash.
        val target = Config.STATUS_SUBSCRIPTION + "INC-1/503470/"
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        assertEquals(target, intent.getStringExtra("REDIRECTION_URL"))

        ActivityScenario.launch<WebviewActivity>(intent)
        compose.awaitAnswer { CountingWebView.loads.isNotEmpty() }
        compose.waitForIdle()
        assertEquals(1, CountingWebView.loads.size)
        val url = CountingWebView.loads[0]
        assertTrue(url, url.startsWith(Config.BASE_URL + "ims/jump/"))
        // The target is sent URL-encoded as the redirect of the jump URL.
        assertTrue(url, url.endsWith("?target_client_id=adobedotcom_status&target_redirect_uri=" + URLEncoder.encode(target, "UTF-8")))
        assertEquals(302 to target, load(url))
        // The jump URL works once; a second request gets 410.
        assertEquals(410, load(url).first)
        assertEquals(200, load(target).first)
    }

    @Test
    fun withoutIncidentsEveryProductIsAvailable() {
        openStatusTab()
        // With no incidents, all 24 products are available.
        compose.awaitAnswer { compose.onAllNodesWithText("Available").fetchSemanticsNodes().size == 24 }
        compose.onAllNodesWithContentDescription("Status is green").assertCountEquals(24)
        // Subscribe lies below the product list, so the list is scrolled until that node exists.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Subscribe"))
        compose.onNodeWithText("Subscribe").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        // Without an incident, the button leads to proactive notifications rather than an incident
        // subscription.
        assertEquals(Config.STATUS_PROACTIVE_NOTIFICATION, intent.getStringExtra("REDIRECTION_URL"))
    }

    @Test
    fun aFailedTokenCallShowsNoProducts() {
        StatusTestData.tokenFails = true
        openStatusTab()
        // Subscribe is present even though no products load.
        compose.onNodeWithText("Subscribe").assertExists()
        compose.awaitAnswer { StatusTestData.tokenCalls == 1 }
        // An events call that must not happen cannot be awaited, so the test gives it 200 ms of
        // real time before checking.
        Thread.sleep(200)
        compose.waitForIdle()
        assertEquals(0, StatusTestData.eventCalls)
        // With the token refused, the events endpoint is never asked and no product rows appear.
        compose.onAllNodesWithText("Available").assertCountEquals(0)
    }
}
