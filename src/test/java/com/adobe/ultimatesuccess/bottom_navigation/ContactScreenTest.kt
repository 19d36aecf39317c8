/*
 * Drives the bottom-navigation activity under Robolectric to check its contact list. One test
 * opens the full member list and checks that tapping a row's email icon starts a mailto intent for
 * that member. The other checks that a user with no team gets only the phone and hours entries.
 * Each test signs in before launching the activity, since the empty compose rule starts none
 * itself.
 */
package com.adobe.ultimatesuccess.bottom_navigation

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.BottomNavigationActivity
import com.adobe.ultimatesuccess.pages.signIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ContactScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 10 seconds until some node's text equals text exactly, and fails the test on
     * timeout. It is called before touching anything that can appear only after loading.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun allMembersListsTheTeamAndAnEmailTapWritesToThatMember() {
        signIn("jane@example.com")
        ActivityScenario.launch(BottomNavigationActivity::class.java)
        waitFor("View All Members")
        compose.onNodeWithText("View All Members").performClick()
        waitFor("Alex Morgan")
        compose.onNodeWithText("ACCOUNT EXECUTIVE").assertExists()
        compose.onNodeWithText("+2").assertExists()
        // Rows in order: Alex Morgan, Priya Shah, Chris Lee.
        compose.onAllNodesWithContentDescription("Click to open email")[2].performClick()
        // Takes the next intent the app started from Robolectric's record and consumes it. The
        // icon at index 2 must have started it, or the checks below fail.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:chris.lee@example.com", mail.dataString)
    }

    @Test
    fun anEmptyTeamShowsOnlyAdobesPhoneAndHours() {
        signIn("sam@example.com")
        ActivityScenario.launch(BottomNavigationActivity::class.java)
        compose.onNodeWithText("Contact").performClick()
        // Waits for every indeterminate progress indicator to go. The zero count below then means
        // there are no email rows, not rows that haven't loaded yet.
        compose.waitUntil(10000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("Phone Number").assertExists()
        compose.onNodeWithText("Working Hours").assertExists()
        compose.onAllNodesWithContentDescription("Click to open email").assertCountEquals(0)
    }
}
