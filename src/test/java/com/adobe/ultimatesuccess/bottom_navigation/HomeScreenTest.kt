/*
 * Checks the home tab of the bottom-navigation activity against a local server: greeting,
 * organization, team, status summary, and where each entry and tab leads. It also covers a user
 * without an organization, a refused token, the video player, switching organization and opening
 * on the cases tab. Before each test the status paths are handed to StatusService; each test then
 * signs in, launches the activity and waits for content before asserting. Started activities are
 * read from Robolectric's queue one at a time, so every click that starts one is followed by the
 * read that consumes it.
 */
package com.adobe.ultimatesuccess.bottom_navigation

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.CaseCreationActivity
import com.adobe.ultimatesuccess.Activities.ContactDetailsActivity
import com.adobe.ultimatesuccess.Activities.ExperienceLeagueActivity
import com.adobe.ultimatesuccess.Activities.WebviewActivity
import com.adobe.ultimatesuccess.BottomNavigationActivity
import com.adobe.ultimatesuccess.MainActivity
import com.adobe.ultimatesuccess.composeUI.FeedbackActivity
import com.adobe.ultimatesuccess.pages.signIn
import com.adobe.ultimatesuccess.utils.Config
import localserver.LocalServer
import localserver.StatusService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The Status tab's tests put a status back end of their own on these paths; Home's use the server's.
        val server = LocalServer.start().httpServer
        // runCatching keeps a path with no handler from failing the setup. Removal comes before
        // registering so StatusService finds the paths free.
        listOf("/ims/token/v3", "/events").forEach { runCatching { server.removeContext(it) } }
        StatusService.register(server)
    }

    /**
     * Signs in before the launch so the activity starts with stored credentials. Pass an intent to
     * add extras, as caseRefreshOpensOnTheCasesTab does.
     */
    private fun open(email: String, intent: Intent = Intent(app, BottomNavigationActivity::class.java)) {
        signIn(email)
        ActivityScenario.launch<BottomNavigationActivity>(intent)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Home's list, scrolled to the node with text once it is there. */
    private fun homeScrolledTo(text: String): SemanticsNodeInteraction {
        // The vertical-range key singles out the home list among scrollable nodes, such as the
        // container of the action entries. onNode fails if none or several match.
        val home = compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // performScrollToNode throws while no descendant has the text. runCatching turns that into
        // a retry until the text appears or 10 seconds pass.
        compose.waitUntil(10000) { runCatching { home.performScrollToNode(hasText(text)) }.isSuccess }
        return compose.onNodeWithText(text)
    }

    /**
     * Consumes the next started intent. It fails the test when none was started or when the intent
     * names no component.
     */
    private fun startedActivity(): String = shadowOf(app).nextStartedActivity.component!!.className

    @Test
    fun homeShowsTheUserOrgTeamAndStatusAndItsEntriesAndTabsGoWhereTheySay() {
        open("jane@example.com")
        waitFor("Example Corp")
        compose.onNodeWithText("Hello, Jane").assertExists()
        waitFor("Chris Lee")
        compose.onNodeWithText("Marco Bianchi").assertExists()

        compose.onNodeWithText("Create a Case").performClick()
        assertEquals(CaseCreationActivity::class.java.name, startedActivity())
        compose.onNodeWithText("Start a Chat").performClick()
        assertEquals(ContactDetailsActivity::class.java.name, startedActivity())
        // The community entry is scrolled to within the container that holds the entries before it
        // is clicked, as it may not be composed yet.
        compose.onNode(hasScrollToNodeAction() and hasAnyChild(hasText("Start a Chat")))
            .performScrollToNode(hasText("Go to Community"))
        compose.onNodeWithText("Go to Community").performClick()
        val community = shadowOf(app).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, community.component!!.className)
        // The webview gets the community address through the REDIRECTION_URL extra.
        assertEquals(Config.GOTO_COMMUNITY, community.getStringExtra("REDIRECTION_URL"))

        // The status summary: an open major incident, an open minor one, the rest available.
        homeScrolledTo("Adobe Experience Manager")
        compose.onNodeWithText("Major").assertExists()
        homeScrolledTo("Adobe Target")
        compose.onNodeWithText("Minor").assertExists()
        homeScrolledTo("Adobe Campaign")
        homeScrolledTo("Experience League").performClick()
        assertEquals(ExperienceLeagueActivity::class.java.name, startedActivity())
        // The list's last node: scrolling to the text above it brings it in.
        homeScrolledTo("How's your Ultimate")
        compose.onNodeWithText("Feedback").performClick()
        assertEquals(FeedbackActivity::class.java.name, startedActivity())

        // Cases being the selected tab and the greeting being gone show that the link switched to
        // the cases tab.
        homeScrolledTo("Go to My Cases").performClick()
        compose.onNode(hasText("Cases") and isSelected()).assertExists()
        compose.onNodeWithText("Hello, Jane").assertDoesNotExist()
        compose.onNodeWithText("Contact").performClick()
        waitFor("Alex Morgan")
        compose.onNodeWithText("Home").performClick()
        waitFor("Hello, Jane")
    }

    @Test
    fun aUserWithoutAnOrganizationSeesNoOrganizationAndNoTeam() {
        open("sam@example.com")
        // Scrolling to the last status entry first shows the screen has loaded. Without it, the
        // absence checks below could pass merely because nothing has arrived yet.
        homeScrolledTo("Adobe Campaign")
        compose.onNodeWithText("Hello, Sam").assertExists()
        compose.onNodeWithText("Example Corp").assertDoesNotExist()
        compose.onNodeWithText("TECHNICAL ACCOUNT MANAGER").assertDoesNotExist()
        compose.onNodeWithText("My Ultimate Success Team").assertDoesNotExist()
    }

    @Test
    fun aRefusedTokenLeavesTheOrganizationOutAndTheRestShown() {
        signIn("jane@example.com")
        // Overwrites the token signIn stored with one the server should refuse. commit writes
        // synchronously, so the launch below reads the new value.
        app.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit().putString("accessToken", "at-unknown").commit()
        ActivityScenario.launch(BottomNavigationActivity::class.java)
        // The team still loads with the refused token; only the organization is left out.
        waitFor("Chris Lee")
        homeScrolledTo("Adobe Campaign")
        compose.onNodeWithText("Example Corp").assertDoesNotExist()
    }

    @Test
    fun aVideoThumbnailPlaysTheVideoUntilClosed() {
        open("jane@example.com")
        // There is no wait here, so the thumbnail must be present at the first idle; index 0 fails
        // if there is none.
        compose.onAllNodesWithContentDescription("Video thumbnail")[0].performClick()
        compose.onNodeWithContentDescription("Close").assertExists()
        compose.onNodeWithText("Hello, Jane").assertDoesNotExist()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Hello, Jane").assertExists()
    }

    @Test
    fun switchOrganizationSignsOutAndRestartsTheApp() {
        open("jane@example.com")
        compose.onNodeWithText("Switch Organization").performClick()
        val prefs = app.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        // Each default differs from the expected value, so a key that sign-out removed instead of
        // writing would fail these checks.
        assertEquals("", prefs.getString("accessToken", null))
        assertFalse(prefs.getBoolean("isLoggedIn", true))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Masking keeps only the clear-task bit, so other flags on the restart intent don't affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun caseRefreshOpensOnTheCasesTab() {
        // The caseRefresh extra, which CaseDetailsTest expects back-press to send, makes the
        // activity open on the cases tab.
        open("jane@example.com", Intent(app, BottomNavigationActivity::class.java).putExtra("caseRefresh", true))
        compose.onNode(hasText("Cases") and isSelected()).assertExists()
        compose.onNodeWithText("Hello, Jane").assertDoesNotExist()
    }
}
