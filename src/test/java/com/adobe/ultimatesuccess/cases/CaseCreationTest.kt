/*
 * Fills in the case creation form and checks the case it stores on the local CaseService. A
 * product with details sends offering, version, environment and project ids plus a watcher and an
 * attachment, while a product without them sends no productMetadata. Other tests cover two picked
 * files being uploaded, an empty form showing one message per checked field, and a revoked token
 * storing nothing. The rule launches the activity before the test body runs, so each test signs in
 * and then recreates it. The helpers find fields by placeholder text and dropdowns by content
 * description.
 */
package com.adobe.ultimatesuccess.cases

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.CaseCreationActivity
import com.adobe.ultimatesuccess.BottomNavigationActivity
import localserver.Accounts
import localserver.CaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class CaseCreationTest {
    @get:Rule
    val compose = createAndroidComposeRule<CaseCreationActivity>()

    /**
     * Waits for the product in the list, then scrolls to it and taps it. Finally it waits for the
     * Product: heading that confirms the choice.
     */
    private fun pickProduct(name: String) {
        compose.awaitNode(hasText(name))
        compose.onNodeWithText(name).performScrollTo().performClick()
        compose.awaitNode(hasText("Product: $name"))
    }

    /**
     * Finds the editable field whose text matches the placeholder, scrolls to it and types into
     * it.
     */
    private fun type(placeholder: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(placeholder)).performScrollTo().performTextInput(text)

    /**
     * Opens the dropdown found by its content description and taps the item, scrolling to each
     * first.
     */
    private fun choose(dropdown: String, item: String) {
        compose.onNode(hasContentDescription(dropdown)).performScrollTo().performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    /**
     * Fills title, description, priority, business impact and phone the same way for every product
     * used here.
     */
    private fun fillCommonFields(title: String) {
        type("Enter a title", title)
        type("Describe the issue", "Publishing stopped after the upgrade.")
        choose("Select a Priority from dropdown list", "P2 - Urgent")
        choose("Select a Business Impact from dropdown list", "Medium")
        type("Enter phone number", "+1 555 0199")
    }

    /**
     * Returns the newest stored case in JANE_ORG with this title, or null when there is none.
     * lastOrNull picks the latest if a title repeats.
     */
    private fun newCase(title: String) = CaseService.casesOf(JANE_ORG).lastOrNull { it.get("title").asString == title }

    @Test
    fun aCaseForAProductWithDetailsIsCreatedWithItsWatcherAndAttachment() {
        signIn()
        // Recreating the activity makes it start again with the sign-in just stored.
        compose.activity.recreate()
        compose.awaitNode(hasText("Marketo Engage"))
        compose.onNodeWithText("Acrobat Sign").assertDoesNotExist()
        // Exactly one entry for this product, so the list holds no duplicate of it.
        assertEquals(1, compose.onAllNodes(hasText("Adobe Experience Manager Managed Services")).fetchSemanticsNodes().size)
        pickProduct("Adobe Experience Manager Managed Services")

        // Waits until the environment dropdown is there before filling in anything.
        compose.awaitNode(hasContentDescription("Select a Environment from dropdown list"))
        fillCommonFields("Replication queue blocked")
        choose("Select a Product Offering from dropdown list", "Sites")
        choose("Select a Product Version from dropdown list", "6.5.21")
        choose("Select a Environment from dropdown list", "Stage")
        choose("Select a Project from dropdown list", "Intranet")
        type("https://", "https://author.examplecorp.example")
        type("Enter email address", "lead@examplecorp.example")
        // The IME action on the typed address enters it as a watcher, which the ccEmailList check
        // below expects.
        compose.onNode(hasSetTextAction() and hasText("lead@examplecorp.example")).performImeAction()
        val file = File(compose.activity.cacheDir, "replication.log").apply { writeText("queue blocked at 10:02") }
        compose.onNodeWithText("Add Attachment").performScrollTo().performClick()
        // The attachment click started a picker for result. receiveResult hands back an intent
        // whose data is the file's URI, as if the user had picked it.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.onNodeWithText("Submit").performScrollTo().performClick()

        compose.awaitNode(hasText("Your Request Has Been Submitted Successfully!"))
        val case = newCase("Replication queue blocked")!!
        compose.onNodeWithText("Your Case ID is: ${case.get("caseId").asString}").assertExists()
        assertEquals("Open", case.get("statusText").asString)
        assertEquals("P2 - Urgent", case.get("priorityText").asString)
        assertEquals("Medium", case.get("impactCodeText").asString)
        assertEquals("jane@example.com", case.get("email").asString)
        assertEquals(listOf("lead@examplecorp.example"), case.getAsJsonArray("ccEmailList").map { it.asString })
        val details = case.getAsJsonObject("productMetadata")
        // Worked example: Sites, 6.5.21, Stage and Intranet must come back as cmp-1, ver-1, env-2
        // and prj-2, in that order.
        assertEquals(listOf("cmp-1", "ver-1", "env-2", "prj-2"), listOf("componentId", "versionId", "environmentId", "projectId").map { details.get(it).asString })
        // The upload can finish after the confirmation shows, so the attachment count is polled.
        compose.await { newCase("Replication queue blocked")!!.getAsJsonArray("attachments").size() == 1 }

        compose.onNodeWithText("Back to home").performClick()
        assertEquals(BottomNavigationActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aProductWithoutDetailsSendsNoProductMetadata() {
        signIn()
        compose.activity.recreate()
        pickProduct("Adobe Analytics")
        fillCommonFields("Segment export empty")
        // This product has no environment dropdown, and the submit goes ahead without it.
        compose.onNode(hasContentDescription("Select a Environment from dropdown list")).assertDoesNotExist()
        compose.onNodeWithText("Submit").performScrollTo().performClick()
        compose.awaitNode(hasText("Your Request Has Been Submitted Successfully!"))
        assertFalse(newCase("Segment export empty")!!.has("productMetadata"))
    }

    @Test
    fun twoAttachmentsWithTheSameNameAreBothUploaded() {
        signIn()
        compose.activity.recreate()
        pickProduct("Adobe Analytics")
        fillCommonFields("Two logs")
        val logs = listOf("first.log", "second.log").map { File(compose.activity.cacheDir, it).apply { writeText("text of $it") } }
        compose.onNodeWithText("Add Attachment").performScrollTo().performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Two URIs in one ClipData, the form a multiple pick arrives in, rather than the single
        // data URI used in the first test.
        val picked = ClipData.newRawUri("", Uri.fromFile(logs[0])).apply { addItem(ClipData.Item(Uri.fromFile(logs[1]))) }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        compose.onNodeWithText("Submit").performScrollTo().performClick()

        compose.awaitNode(hasText("Your Request Has Been Submitted Successfully!"))
        compose.await { newCase("Two logs")!!.getAsJsonArray("attachments").size() == 2 }
        // Both files are file: URIs, which CaseDetailsTest shows are stored with fileName file, so
        // the two share a name. Comparing contents as a set holds whatever the upload order.
        val held = newCase("Two logs")!!.getAsJsonArray("attachments").map { String(CaseService.file(it.asJsonObject.get("attachmentId").asString)) }
        assertEquals(setOf("text of first.log", "text of second.log"), held.toSet())
    }

    @Test
    fun theFormShowsAMessageForEachFieldItChecks() {
        signIn()
        compose.activity.recreate()
        pickProduct("Adobe Campaign Managed Services")
        compose.awaitNode(hasContentDescription("Select a Console Build from dropdown list"))
        val cases = CaseService.casesOf(JANE_ORG).size
        // Replaces the prefilled contact address with an incomplete one to get the valid-email
        // message. Title and the other fields stay empty.
        compose.onNode(hasSetTextAction() and hasText("jane@example.com")).performTextReplacement("jane@")
        type("Enter email address", "not-an-address")
        // A watcher entry that isn't an address, confirmed with the IME action, produces Invalid
        // Email.
        compose.onNode(hasSetTextAction() and hasText("not-an-address")).performImeAction()
        compose.onNodeWithText("Submit").performScrollTo().performClick()
        listOf(
            "Please enter a case title", "Please enter a description", "Please select a priority", "Please select a business impact",
            "Please select a product offering", "Please select a product version", "Please select an environment",
            "Please select a server build", "Please select a console build", "Please enter the instance URL",
            "Please enter a valid email address", "Please enter a phone number", "Invalid Email"
        ).forEach { compose.onNodeWithText(it).assertExists() }
        // The failed checks must not have stored a case.
        assertEquals(cases, CaseService.casesOf(JANE_ORG).size)
    }

    @Test
    fun aRefusedCreateShowsNoConfirmation() {
        val token = signIn()
        compose.activity.recreate()
        pickProduct("Adobe Target")
        fillCommonFields("Refused case")
        // Revoking the token between filling and submitting makes the create request fail after
        // the form passes its own checks.
        Accounts.revoke(token)
        compose.onNodeWithText("Submit").performScrollTo().performClick()
        compose.waitForIdle()
        Thread.sleep(300)
        compose.waitForIdle()
        compose.onNodeWithText("Your Request Has Been Submitted Successfully!").assertDoesNotExist()
        // No progress indicator remains, so the screen doesn't stay in its loading state after the
        // refusal.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertDoesNotExist()
        assertEquals(null, newCase("Refused case"))
    }
}
