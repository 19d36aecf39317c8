/*
 * Robolectric Compose tests that render CasesScreen against the local server and check its paging
 * header, row order, status filter, navigation and empty states. Expected rows come straight from
 * CaseService data for JANE_ORG through newest, so the assertions follow whatever cases that
 * service holds. Each test calls signIn before showCases, because the screen's request depends on
 * the stored token.
 */
package com.adobe.ultimatesuccess.cases

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.CaseDetailsActivity
import com.adobe.ultimatesuccess.bottom_navigation.tabs.CasesScreen
import localserver.CaseService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CasesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Expected order for one status: keeps the org's cases whose statusText matches exactly and
     * sorts them newest first by comparing the createdOn strings.
     */
    private fun newest(status: String) = CaseService.casesOf(JANE_ORG)
        .filter { it.get("statusText").asString == status }.sortedByDescending { it.get("createdOn").asString }

    private fun showCases() = compose.setContent { CasesScreen(rememberNavController()) }

    @Test
    fun listsNewestFirstFiltersClosedAndOpensACase() {
        signIn()
        showCases()
        val open = newest("Open")
        // The first page holds five rows, so this header assumes at least five open cases; with 12
        // open cases it reads SHOWING 5 OF 12 CASES.
        compose.awaitNode(hasText("SHOWING 5 OF ${open.size} CASES"))
        // Row content descriptions are positional, so row i must carry the caseId of the i-th
        // newest open case.
        open.take(5).forEachIndexed { i, case ->
            compose.onNode(hasContentDescription("Item ${i + 1} of 5")).assert(hasText(case.get("caseId").asString))
        }

        compose.onNodeWithContentDescription("Select case status").performClick()
        compose.onNodeWithText("Closed").performClick()
        val closed = newest("Closed")
        // minOf covers a status with fewer than five cases: 3 closed cases give SHOWING 3 OF 3
        // CASES.
        compose.awaitNode(hasText("SHOWING ${minOf(5, closed.size)} OF ${closed.size} CASES"))
        // hasText matches the whole text, so this checks that no row still shows the Open status
        // after filtering.
        compose.onAllNodes(hasText("Open")).assertCountEquals(0)

        // closed[0] is the newest closed case, and this line throws if there is none.
        compose.onNode(hasText(closed[0].get("caseId").asString)).performClick()
        // Under Robolectric a started activity is only recorded, so its intent can be inspected
        // here.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(CaseDetailsActivity::class.java.name, started.component!!.className)
        assertEquals(closed[0].get("caseId").asString, started.getStringExtra("caseId"))
    }

    @Test
    fun scrollingToTheEndShowsTheNextPageAndTheButtonReturnsToTop() {
        signIn()
        showCases()
        val open = newest("Open")
        compose.awaitNode(hasText("SHOWING 5 OF ${open.size} CASES"))
        compose.onNode(hasScrollAction()).performTouchInput { repeat(4) { swipeUp() } }
        compose.awaitNode(hasText("SHOWING ${minOf(10, open.size)} OF ${open.size} CASES"))
        // Index 5 is the sixth newest case, which is the first row of the second page.
        compose.onNode(hasText(open[5].get("caseId").asString)).assertExists()
        compose.onNode(hasScrollAction()).performTouchInput { repeat(4) { swipeUp() } }

        compose.onNodeWithContentDescription("Scroll to top").performClick()
        // The button is gone once the list is back at the top, so the wait ends when no node
        // carries its description.
        compose.await { compose.onAllNodes(hasContentDescription("Scroll to top")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anOrganizationWithoutCasesShowsTheEmptyMessage() {
        // This account's organization has no cases, so the list request comes back empty.
        signIn("sam@example.com")
        showCases()
        compose.awaitNode(hasText("No Cases are available"))
    }

    @Test
    fun aRefusedCallEndsTheSpinnerWithTheEmptyMessage() {
        signIn()
        // Overwrites the stored token with one the local server refuses, so the list call fails
        // and the spinner must end in the empty message.
        compose.activity.getSharedPreferences("credentials", 0).edit().putString("accessToken", "expired").commit()
        showCases()
        compose.awaitNode(hasText("No Cases are available"))
    }
}
