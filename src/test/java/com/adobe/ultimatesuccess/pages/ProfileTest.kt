/*
 * Robolectric tests for the profile activity and its About page, covering the user header, links
 * that load in an in-app web view, and the analytics switch. Web loads are read from
 * CountingWebView. Analytics calls are read from MobileCore.getCalls(), a list that keeps growing,
 * so tests note its size first and look only at what newCalls returns after that point. The switch
 * test ties together the stored enableAnalytics pref, the MobileCore privacy status and the
 * analytics manager's reporting flag, and checks that a click is reported only while tracking is
 * on.
 */
package com.adobe.ultimatesuccess.pages

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsManager
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.adobe.ultimatesuccess.Activities.ProfileActivity
import com.adobe.ultimatesuccess.composeUI.WebViewForUrls
import com.adobe.ultimatesuccess.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("credentials", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        signIn()
        CountingWebView.loads.clear()
    }

    /**
     * Calls made since the given count: with 7 recorded before and 8 after, this returns only the
     * last one.
     */
    private fun newCalls(before: Int) = MobileCore.getCalls().drop(before)

    /**
     * Reads a private field by reflection; getDeclaredField throws NoSuchFieldException if the
     * manager has no field of that name.
     */
    private fun reportingEnabled() = AdobeAnalyticsManager::class.java.getDeclaredField("reportingEnabled")
        .apply { isAccessible = true }.getBoolean(AdobeAnalyticsManager.getInstance())

    @Test
    fun profileShowsTheSignedInUser() {
        ActivityScenario.launch(ProfileActivity::class.java)
        // The initials are shown twice on the profile screen.
        compose.onAllNodesWithText("JD").assertCountEquals(2)
        for (text in listOf("Jane Doe", "Update Personal Information", "About Ultimate Success", "Sign Out")) {
            compose.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun updatePersonalInformationLoadsTheJumpUrlForTheAccountPage() {
        ActivityScenario.launch(ProfileActivity::class.java)
        compose.onNodeWithText("Update Personal Information").performClick()
        // The jump URL is fetched from the local server first, so the load comes later in real
        // time.
        compose.awaitAnswer { CountingWebView.loads.isNotEmpty() }
        compose.waitForIdle()
        assertEquals(1, CountingWebView.loads.size)
        val url = CountingWebView.loads[0]
        assertTrue(url, url.startsWith(Config.BASE_URL + "ims/jump/"))
        // The jump URL redirects to the account page, which itself answers 200.
        assertEquals(302 to Config.ACCOUNT_PROFILE, load(url))
        assertEquals(200, load(Config.ACCOUNT_PROFILE).first)
    }

    @Test
    fun anAboutLinkOpensItsPageInTheApp() {
        ActivityScenario.launch(ProfileActivity::class.java)
        compose.onNodeWithText("About Ultimate Success").performClick()
        compose.onNodeWithText("Version:").assertExists()
        compose.onNodeWithText("1.0").assertExists()
        compose.onNodeWithText("Third party notices").performClick()
        compose.waitForIdle()
        // The notices page on the configured pages host; the app appends a query string before
        // loading it.
        val page = Config.EXAMPLE_CORP_PAGES + "/go/thirdparty"
        assertEquals(1, CountingWebView.loads.size)
        assertTrue(CountingWebView.loads[0], CountingWebView.loads[0].startsWith("$page?"))
        // headers is not cleared in setUp, so last() is used to pick this test's load; the token
        // must be sent as a bearer header.
        assertEquals("Bearer ${prefs.getString("accessToken", null)}", CountingWebView.headers.last()["Authorization"])
        assertEquals(200, load(page).first)
    }

    @Test
    fun aLinkElsewhereOpensWithoutTheUsersToken() {
        ActivityScenario.launch(ProfileActivity::class.java).onActivity {
            it.setContent { WebViewForUrls(rememberNavController(), "https://elsewhere.example/page") }
        }
        compose.waitForIdle()
        // single() fails on zero loads or on several.
        assertTrue(CountingWebView.loads.single().startsWith("https://elsewhere.example/page?"))
        // The outside page gets no Authorization header, unlike the notices page above.
        assertEquals(null, CountingWebView.headers.last()["Authorization"])
    }

    @Test
    fun theSwitchTurnsTrackingOnAndOff() {
        val screen = ActivityScenario.launch(ProfileActivity::class.java)
        compose.onNodeWithText("About Ultimate Success").performClick()
        // isToggleable must match exactly one node; the interaction finds it again on each use, so
        // it still works after navigating back.
        val switch = compose.onNode(isToggleable()).performScrollTo()

        // Tracking starts off, so the first click turns it on.
        switch.performClick()
        assertTrue(prefs.getBoolean("enableAnalytics", false))
        assertEquals(MobilePrivacyStatus.OPT_IN, MobileCore.getPrivacyStatus())
        assertTrue(reportingEnabled())
        var before = MobileCore.getCalls().size
        compose.onNodeWithText("Third party notices").performScrollTo().performClick()
        // With tracking on, opening the notices records exactly one action call.
        assertEquals("action Third-Party Notices", newCalls(before).single().let { "${it.kind} ${it.name}" })

        // Back returns from the notices page to the About page, where the switch is.
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        switch.performScrollTo().performClick()
        assertFalse(prefs.getBoolean("enableAnalytics", true))
        assertEquals(MobilePrivacyStatus.OPT_OUT, MobileCore.getPrivacyStatus())
        assertFalse(reportingEnabled())
        before = MobileCore.getCalls().size
        compose.onNodeWithText("Third party notices").performScrollTo().performClick()
        // With tracking off, the same click records nothing at all.
        assertEquals(emptyList<MobileCore.Call>(), newCalls(before))
    }

    @Test
    fun trackingStaysOffByDefault() {
        val before = MobileCore.getCalls().size
        ActivityScenario.launch(ProfileActivity::class.java)
        compose.onNodeWithText("About Ultimate Success").performClick()
        compose.onNodeWithText("Version:").assertExists()
        compose.onNodeWithText("1.0").assertExists()
        // The key is written only by the switch, so a fresh profile leaves it absent.
        assertFalse(prefs.contains("enableAnalytics"))
        // Only state and action calls count as tracking here; calls of other kinds are ignored.
        assertEquals(emptyList<String>(), newCalls(before).filter { it.kind == "state" || it.kind == "action" }.map { it.name })
    }

    @Test
    fun goingToTheBackgroundSendsLifecyclePause() {
        // The process lifecycle that the app registered its observer with at start
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Starting from RESUMED makes the drop to CREATED pass through the pause and stop events.
        process.currentState = Lifecycle.State.RESUMED
        val before = MobileCore.getCalls().size
        process.currentState = Lifecycle.State.CREATED
        // Everything sent on the way down must be lifecyclePause calls.
        assertEquals(listOf("lifecyclePause"), newCalls(before).map { it.kind }.distinct())
    }
}
