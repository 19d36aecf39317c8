/*
 * Robolectric tests for the web-view pages and small screens outside the tabs: live chat,
 * learning, events, feedback, access restriction and login error. setUp signs in and empties
 * CountingWebView.loads, so each test sees only the URLs its own web views were asked to load.
 * load() then fetches those URLs from the local server to check what a browser would get. Started
 * activities are recorded rather than shown, and tests read them through
 * shadowOf(app).nextStartedActivity. The rule is empty because each activity sets its own content.
 */
package com.adobe.ultimatesuccess.pages

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.ultimatesuccess.Activities.AccessRestrictedActivity
import com.adobe.ultimatesuccess.Activities.ContactDetailsActivity
import com.adobe.ultimatesuccess.Activities.ExperienceLeagueActivity
import com.adobe.ultimatesuccess.MainActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.composeUI.FeedbackActivity
import com.adobe.ultimatesuccess.composeUI.InnerCircleLoadUrls
import com.adobe.ultimatesuccess.composeUI.LoginErrorView
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.utils.JSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PagesScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs get() = app.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    /**
     * Set in setUp; the chat test checks that it reaches the injected script.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        token = signIn()
        // loads lives in a companion object and outlives each test, so it is cleared before the
        // size checks below.
        CountingWebView.loads.clear()
    }

    /**
     * Depth-first search from the decor view that returns the first WebView it finds; it throws if
     * the activity has none.
     */
    private fun webView(activity: android.app.Activity): WebView {
        fun find(v: android.view.View): WebView? = v as? WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    @Test
    fun liveChatStartsWithTheUsersDataAndTheBridgeClosesIt() {
        val chat = ActivityScenario.launch(ContactDetailsActivity::class.java)
        compose.waitForIdle()
        assertEquals(listOf(Config.CHAT_URL), CountingWebView.loads)
        assertEquals(200, load(Config.CHAT_URL).first)
        chat.onActivity { activity ->
            val web = webView(activity)
            // Robolectric does not load pages, so the page-finished callback is called by hand to
            // trigger the script the app injects at that point.
            shadowOf(web).webViewClient.onPageFinished(web, Config.CHAT_URL)
            val js = shadowOf(web).lastEvaluatedJavascript
            // Each value must appear in the injected script; the part is passed as the failure
            // message, so a missing one is named.
            for (part in listOf("adbCHAT_START", token, "\"name\": \"Jane Doe\"", "jane@example.com", "1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID")) {
                assertTrue(part, js.contains(part))
            }
            (shadowOf(web).getJavascriptInterface("AndroidInterface") as JSBridge).close()
        }
        compose.waitForIdle()
        chat.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun liveChatMinimizesToPictureInPicture() {
        ActivityScenario.launch(ContactDetailsActivity::class.java).onActivity { activity ->
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isInPictureInPictureMode)
        }
    }

    @Test
    fun learningPagesLoadTheJumpUrlOnce() {
        ActivityScenario.launch(ExperienceLeagueActivity::class.java)
        // The jump URL comes from a request to the local server, so the load happens later in real
        // time.
        compose.awaitAnswer { CountingWebView.loads.isNotEmpty() }
        compose.waitForIdle()
        // After idling, a count of exactly one shows that the page was not loaded twice.
        assertEquals(1, CountingWebView.loads.size)
        val url = CountingWebView.loads[0]
        assertTrue(url, url.endsWith("?target_client_id=ExperienceLeague&target_redirect_uri=${Config.STAGE_EXPERIENCE_LEAGUE}"))
        // Requesting the jump URL once gives a 302 to the learning site.
        assertEquals(302 to Config.STAGE_EXPERIENCE_LEAGUE, load(url))
    }

    @Test
    fun eventsPageLoadsWithTheUsersToken() {
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { InnerCircleLoadUrls(rememberNavController()) } }
        compose.waitForIdle()
        assertEquals(listOf(Config.INNER_CIRCLE_URL), CountingWebView.loads)
        assertEquals(200, load(Config.INNER_CIRCLE_URL).first)
    }

    @Test
    fun feedbackSendsTheChosenSegmentAndCommentByMail() {
        // Registers a mail activity for ACTION_SENDTO with mailto data, so the feedback intent has
        // a handler to resolve to.
        shadowOf(app.packageManager).apply {
            val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        }
        ActivityScenario.launch(FeedbackActivity::class.java)
        compose.onNodeWithText("General Feedback").performClick()
        // onNode needs exactly one match, so the form must have a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("Great app")
        compose.onNodeWithText("Submit").performScrollTo().performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + Config.FEEDBACK_EMAIL, mail.dataString)
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The mail body must carry the chosen type, the signed-in user's name and the typed
        // comment.
        assertTrue(text, text.contains("Feedback Type: General") && text.contains("Name: Jane Doe") && text.contains("Comments: Great app"))
    }

    @Test
    fun accessRestrictedOffersSalesAndSignsOut() {
        val screen = ActivityScenario.launch(AccessRestrictedActivity::class.java)
        compose.onNodeWithText(app.getString(R.string.access_restriction_txt)).assertExists()
        compose.onNodeWithText(app.getString(R.string.learn_more_txt)).performClick()
        // Learn more starts an intent whose data is the sales page.
        assertEquals("https://business.adobe.com/", shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithText(app.getString(R.string.logout_txt)).performClick()
        assertSignedOutTo(shadowOf(app).nextStartedActivity)
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun loginErrorTryAgainReturnsToLogin() {
        // onActivity returns the scenario itself, so screen can still be checked after the click.
        val screen = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { LoginErrorView() } }
        compose.onNodeWithText("Try Again").performClick()
        assertSignedOutTo(shadowOf(app).nextStartedActivity)
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    /**
     * Sign-out check shared by two screens: MainActivity is started on a cleared task and the
     * stored sign-in is wiped. The defaults are the opposite of the expected values, so a missing
     * key fails: accessToken must be the empty string rather than removed, and isLoggedIn must be
     * written as false.
     */
    private fun assertSignedOutTo(intent: Intent) {
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", prefs.getString("accessToken", null))
        assertEquals(false, prefs.getBoolean("isLoggedIn", true))
    }
}
