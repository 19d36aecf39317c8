/*
 * Opens CaseDetailsActivity on a stored case from the local CaseService and checks its header,
 * updates and details tabs and back navigation. It also covers comments with attachments, adding
 * and removing watchers, the watcher dialog's address checks and its limit of ten, an unknown
 * case, and a comment sent with a revoked token. Each test signs in before open launches the
 * activity. open returns the scenario so a test can reach the activity on its main thread to
 * answer a picker or read started intents. Server state is read straight from CaseService and
 * polled with await where a request may lag the screen.
 */
package com.adobe.ultimatesuccess.cases

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.CaseCreationActivity
import com.adobe.ultimatesuccess.Activities.CaseDetailsActivity
import com.adobe.ultimatesuccess.BottomNavigationActivity
import localserver.Accounts
import localserver.CaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class CaseDetailsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Launches the activity for caseId and returns once its header shows; callers sign in first.
     */
    private fun open(caseId: String): ActivityScenario<CaseDetailsActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), CaseDetailsActivity::class.java).putExtra("caseId", caseId)
        return ActivityScenario.launch<CaseDetailsActivity>(intent).also { compose.awaitNode(hasText("Case # $caseId")) }
    }

    private fun server(caseId: String) = CaseService.find(JANE_ORG, caseId)

    /**
     * onActivity runs the block on the main thread with the live activity, so the next started
     * intent is copied out through a local. It fails when none was started.
     */
    private fun nextStarted(scenario: ActivityScenario<CaseDetailsActivity>): Intent {
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        return started!!
    }

    @Test
    fun openingACaseShowsItsHeaderUpdatesAndDetailsAndBackReturnsToCases() {
        signIn()
        val scenario = open("E-000109")
        val case = server("E-000109")
        compose.onNodeWithText(case.get("title").asString).assertExists()
        compose.onNodeWithText(case.get("description").asString).assertExists()
        // The first note is waited for, as it can arrive after the header.
        compose.awaitNode(hasText(case.getAsJsonArray("notes")[0].asJsonObject.get("description").asString))

        compose.onNodeWithText("Case Details").performClick()
        compose.awaitNode(hasText(case.getAsJsonObject("agentAssigned").get("fullName").asString))
        listOf("Campaign", "P2 - Urgent", "High", "crm@examplecorp.example", "ops@examplecorp.example").forEach {
            compose.onNodeWithText(it).assertExists()
        }

        // Back goes through the dispatcher. The activity must answer by starting the
        // bottom-navigation activity with caseRefresh, which HomeScreenTest shows opens the cases
        // tab.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        val back = nextStarted(scenario)
        assertEquals(BottomNavigationActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("caseRefresh", false))
    }

    @Test
    fun aCommentWithAnAttachedImageIsListedAndHeldByTheServer() {
        signIn()
        val scenario = open("E-000104")
        val image = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "screen.png")
        // Writes 321 bytes counting 0 to 127, then -128 to -1, then 0 to 64. The comparison below
        // therefore checks a byte-for-byte copy, not text.
        image.writeBytes(ByteArray(321) { it.toByte() })
        compose.onNodeWithText("Add Attachment").performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // Selected Document: 1 confirms the picked file was taken before the comment is typed.
        compose.awaitNode(hasText("Selected Document: 1"))
        compose.onNode(hasSetTextAction()).performTextInput("The logs are attached.")
        compose.onNodeWithText("Submit").performClick()

        // The upload can end after Submit's click returns, so the stored attachment count is
        // polled.
        compose.await { server("E-000104").getAsJsonArray("attachments").size() == 1 }
        val attachment = server("E-000104").getAsJsonArray("attachments")[0].asJsonObject
        assertEquals("file", attachment.get("fileName").asString) // a file: URI has no display name
        assertTrue(image.readBytes().contentEquals(CaseService.file(attachment.get("attachmentId").asString)))
        // Waits for the Adding Comment indicator to go, after which the new note text must show.
        compose.await { compose.onAllNodes(hasText("Adding Comment")).fetchSemanticsNodes().isEmpty() }
        compose.awaitNode(hasText("The logs are attached."))
        assertEquals("The logs are attached.", server("E-000104").getAsJsonArray("notes").last().asJsonObject.get("description").asString)
    }

    @Test
    fun aWatcherAddedIsShownBackOnTheDetailsAndOneRemovedLeavesTheServerList() {
        signIn()
        open("E-000110")
        compose.onNodeWithText("Case Details").performClick()
        compose.awaitNode(hasText("Add"))
        compose.onNodeWithText("Add").performScrollTo().performClick()
        // Each address typed and confirmed with the IME action becomes a pending watcher; Add
        // Watchers sends the pending ones.
        compose.onNode(hasSetTextAction()).performTextInput("lead@examplecorp.example")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.onNode(hasSetTextAction()).performTextInput("qa@examplecorp.example")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.onNodeWithText("Add Watchers").performClick()
        compose.awaitNode(hasText("Successfully added watchers"))
        // The server keeps the watchers in the order they were entered.
        assertEquals(listOf("lead@examplecorp.example", "qa@examplecorp.example"), server("E-000110").getAsJsonArray("ccEmailList").map { it.asString })

        compose.onNodeWithText("OK").performClick()
        compose.awaitNode(hasText("Case Details"))
        compose.onNodeWithText("Case Details").performClick()
        compose.awaitNode(hasText("qa@examplecorp.example"))
        // The first Remove belongs to the first address listed. After the server list drops to one
        // entry, only the second address may remain shown.
        compose.onAllNodes(hasText("Remove"))[0].performScrollTo().performClick()
        compose.await { server("E-000110").getAsJsonArray("ccEmailList").size() == 1 }
        compose.awaitNode(hasText("qa@examplecorp.example"))
        compose.await { compose.onAllNodes(hasText("lead@examplecorp.example")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anUnknownCaseShowsTheErrorScreenThatOffersANewCase() {
        signIn()
        val intent = Intent(ApplicationProvider.getApplicationContext(), CaseDetailsActivity::class.java).putExtra("caseId", "E-999999")
        val scenario = ActivityScenario.launch<CaseDetailsActivity>(intent)
        // The case number matches no stored case, so the error screen offers case creation instead
        // of details.
        compose.awaitNode(hasText("There are no case that match your search."))
        compose.onNodeWithText("Open a new support case").performClick()
        assertEquals(CaseCreationActivity::class.java.name, nextStarted(scenario).component!!.className)
    }

    @Test
    fun watcherAddressesAreCheckedForFormatDuplicatesAndTheLimitOfTen() {
        signIn()
        open("E-000113")
        compose.onNodeWithText("Case Details").performClick()
        compose.awaitNode(hasText("Add"))
        compose.onNodeWithText("Add").performScrollTo().performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("not-an-address")
        field.performImeAction()
        compose.onNodeWithText("Invalid Email").assertExists()
        // performTextInput inserts at the cursor, so a rejected entry is cleared before the next
        // one or the two would run together.
        field.performTextClearance()
        // Worked limit: w1 to w9 make nine watchers and the repeated w1 is refused as a duplicate.
        // w10 is the tenth and is taken, and w11 hits Limit Reached.
        for (i in 1..9) {
            field.performTextInput("w$i@examplecorp.example")
            field.performImeAction()
        }
        field.performTextInput("w1@examplecorp.example")
        field.performImeAction()
        compose.onNodeWithText("Duplicate Email").assertExists()
        field.performTextClearance()
        for (i in 10..11) {
            field.performTextInput("w$i@examplecorp.example")
            field.performImeAction()
        }
        compose.onNodeWithText("Limit Reached").assertExists()
    }

    @Test
    fun theLimitOfTenCountsTheWatchersTheCaseAlreadyHas() {
        signIn()
        open("E-000109")
        compose.onNodeWithText("Case Details").performClick()
        // Waits for an address the case already holds, so the dialog opens with the existing
        // watchers counted.
        compose.awaitNode(hasText("ops@examplecorp.example"))
        compose.onNodeWithText("Add").performScrollTo().performClick()
        val field = compose.onNode(hasSetTextAction())
        // These counts fit only if the case starts with two watchers. 2 plus 8 reaches ten with no
        // message, and the ninth typed here would be the eleventh.
        for (i in 1..8) {
            field.performTextInput("w$i@examplecorp.example")
            field.performImeAction()
        }
        compose.onNodeWithText("Limit Reached").assertDoesNotExist()
        field.performTextInput("w9@examplecorp.example")
        field.performImeAction()
        compose.onNodeWithText("Limit Reached").assertExists()
    }

    @Test
    fun aRefusedCommentKeepsItsSpinnerAndSaysItsAttachmentWasNotUploaded() {
        val token = signIn()
        val scenario = open("E-000112")
        val notes = server("E-000112").getAsJsonArray("notes").size()
        val image = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "screen.png").apply { writeBytes(ByteArray(12)) }
        compose.onNodeWithText("Add Attachment").performClick()
        scenario.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // The token is revoked after the file is picked and before Submit, so the comment and its
        // upload both meet a refused token.
        Accounts.revoke(token)
        compose.onNode(hasSetTextAction()).performTextInput("Any news?")
        compose.onNodeWithText("Submit").performClick()
        compose.awaitNode(hasText("Adding Comment"))
        // The sleep gives the refused requests time to come back. Afterwards the spinner must
        // still be there, and no note may have been added.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText("Adding Comment").assertExists()
        assertEquals(notes, server("E-000112").getAsJsonArray("notes").size())
        // The failure toast can come later than the spinner check, so it is polled.
        compose.await { ShadowToast.getTextOfLatestToast() == "Could not upload file" }
        assertEquals(0, server("E-000112").getAsJsonArray("attachments").size())
    }
}
