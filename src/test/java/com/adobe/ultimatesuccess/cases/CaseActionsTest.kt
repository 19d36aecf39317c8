/*
 * Exercises the escalate, close and reopen actions on a case's details tab against the local
 * CaseService store. Each test opens the action's dialog, picks a reason, types a description and
 * submits. It then checks both the screen and the stored case, including the newest note. The
 * refused and empty-description tests check that nothing changes in the store.
 */
package com.adobe.ultimatesuccess.cases

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.CaseDetailsActivity
import com.google.gson.JsonObject
import localserver.CaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CaseActionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The stored record of a case in JANE_ORG, read after each action to compare with what the
     * screen shows.
     */
    private fun server(caseId: String): JsonObject = CaseService.find(JANE_ORG, caseId)

    /**
     * Returns the description of the case's newest note; last() throws on an empty notes array.
     */
    private fun lastNote(caseId: String) = server(caseId).getAsJsonArray("notes").last().asJsonObject.get("description").asString

    /** Opens the case's details tab and taps the action button. */
    private fun openAction(caseId: String, button: String) {
        // Sign-in comes before the launch so the activity starts signed in.
        signIn()
        val intent = Intent(ApplicationProvider.getApplicationContext(), CaseDetailsActivity::class.java).putExtra("caseId", caseId)
        ActivityScenario.launch<CaseDetailsActivity>(intent)
        compose.awaitNode(hasText("Case # $caseId"))
        compose.onNodeWithText("Case Details").performClick()
        compose.awaitNode(hasText(button))
        // Scrolls first because the action button can lie below the visible part of the details
        // tab.
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.awaitNode(hasText("Select a reason"))
    }

    private fun submit(reason: String?, description: String) {
        if (reason != null) {
            compose.onNodeWithText("Select a reason").performClick()
            compose.onNodeWithText(reason).performClick()
        }
        // Finds the dialog's only text field; onNode fails if there are none or several.
        compose.onNode(hasSetTextAction()).performTextInput(description)
        compose.onNodeWithText("Submit").performClick()
    }

    private fun backOnDetails(caseId: String) {
        compose.awaitNode(hasText("Case # $caseId"))
        compose.onNodeWithText("Case Details").performClick()
    }

    @Test
    fun escalatingAnOpenCaseSendsTheReasonPicked() {
        openAction("E-000101", "Escalate to management")
        submit("Time to Resolution", "Two weeks without a fix.")
        backOnDetails("E-000101")
        // Waits for the button to read Already Escalated before reading the store, so the request
        // has been answered by then.
        compose.awaitNode(hasText("Already Escalated"))
        assertTrue(server("E-000101").get("isEscalated").asBoolean)
        assertEquals("Escalated to management (Time to Resolution): Two weeks without a fix.", lastNote("E-000101"))
    }

    @Test
    fun closingAnOpenCaseOffersReopen() {
        openAction("E-000106", "Close Case")
        submit("Issue Obsolete or No Longer Occurs", "Fixed by the last release.")
        backOnDetails("E-000106")
        compose.awaitNode(hasText("Reopen Case"))
        compose.onNodeWithText("Closed").assertExists()
        val case = server("E-000106")
        // The stored status after closing is 1; the refused-action test below sets this same value
        // beforehand.
        assertEquals(1, case.get("status").asInt)
        assertTrue(case.get("canReopen").asBoolean && case.get("closedDate").asString.isNotEmpty())
        assertEquals("Case closed (Issue Obsolete or No Longer Occurs): Fixed by the last release.", lastNote("E-000106"))
    }

    @Test
    fun reopeningAClosedCaseMakesItOpenAgain() {
        openAction("E-000111", "Reopen Case")
        submit("Issue has reoccured", "The audience is late again.")
        backOnDetails("E-000111")
        compose.awaitNode(hasText("Close Case"))
        compose.onNodeWithText("Open").assertExists()
        assertEquals("Open", server("E-000111").get("statusText").asString)
        assertEquals("Case reopened (Issue has reoccured): The audience is late again.", lastNote("E-000111"))
    }

    @Test
    fun anActionTheServerRefusesKeepsTheScreen() {
        openAction("E-000107", "Close Case")
        // Gives the stored case the status a closed case has before Submit, so the close is
        // refused, as the checks that follow expect.
        server("E-000107").addProperty("status", 1)
        // Records the note count before the attempt, so the check below can show that no note was
        // added.
        val notes = server("E-000107").getAsJsonArray("notes").size()
        submit("Resolution Confirmed", "Works now.")
        compose.waitForIdle()
        // waitForIdle doesn't track the network request, so the sleep gives its reply time to
        // arrive. The second waitForIdle lets the screen settle on that reply.
        Thread.sleep(300)
        compose.waitForIdle()
        // Submit still showing, with no closing message, means the dialog stayed open.
        compose.onNodeWithText("Submit").assertExists()
        compose.onNodeWithText("Closing the case").assertDoesNotExist()
        assertEquals(notes, server("E-000107").getAsJsonArray("notes").size())
        server("E-000107").addProperty("status", 0)
    }

    @Test
    fun anEmptyDescriptionIsNotSent() {
        openAction("E-000113", "Escalate to management")
        compose.onNodeWithText("Select a reason").performClick()
        // Scrolls because this reason may sit below the visible part of the list.
        compose.onNodeWithText("Agent Technical Knowledge").performScrollTo().performClick()
        compose.onNodeWithText("Submit").performClick()
        // The description was left empty, so the toast is the only response and the case stays
        // unescalated.
        assertEquals("Please enter description", ShadowToast.getTextOfLatestToast())
        assertTrue(!server("E-000113").get("isEscalated").asBoolean)
    }
}
