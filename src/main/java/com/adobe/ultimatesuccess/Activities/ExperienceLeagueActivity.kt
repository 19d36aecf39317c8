/*
 * Shows the Experience League site in a WebView once a jump-token URL has been obtained. The
 * activity only sets its content to ExpierienceLeagueTopComposable, whose nav host renders
 * ExperienceLeague. That screen asks StatusViewModel once to fetch a jump token using the stored
 * access token, and it observes subscribeJumpTokenUrl. Only after a value arrives does it draw the
 * header and a WebView that loads the jump URL with a redirect query and a bearer header.
 */
package com.adobe.ultimatesuccess.Activities

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.composeUI.HeaderView
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.StatusViewModel
import java.net.URLEncoder

class ExperienceLeagueActivity : ComponentActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ExpierienceLeagueTopComposable()
        }
    }
}

/** The screen: ComposableSingletonsExperienceLeagueActivityKt's NavHost around ExperienceLeague. */
@Composable
fun ExpierienceLeagueTopComposable() {
    ComposableSingletonsExperienceLeagueActivityKt.experienceNavHost()
}

@Composable
fun ExperienceLeague(navController: NavHostController) {

    val model: StatusViewModel = viewModel()
    val mUrl = model.subscribeJumpTokenUrl.observeAsState()

    val mContext = LocalContext.current
    val mSharedPreferences = mContext.getSharedPreferences(
        "credentials", Context.MODE_PRIVATE
    )

    // Keyed on Unit, so the fetch runs once when this enters composition, not again when mUrl
    // changes and recomposes the screen.
    LaunchedEffect(Unit) {
        val accessToken = mSharedPreferences.getString("accessToken", "")!!
        model.fetchJumpToken(accessToken, "ExperienceLeague","token", Config.STAGE_EXPERIENCE_LEAGUE)
    }

    // Nothing is drawn until the view model posts a URL; the first non-null value recomposes into
    // the header and web view.
    if (mUrl.value != null) {

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderView(navController, false, true)

            // The factory builds the WebView and loads the URL once.
            AndroidView(factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    webViewClient = WebViewClient()
                    val path = Config.STAGE_EXPERIENCE_LEAGUE
                    // With path P the query becomes
                    // target_client_id=ExperienceLeague&target_redirect_uri=P, appended after "?"
                    // to the jump URL.
                    val targetRedirectUri = "target_client_id=ExperienceLeague&target_redirect_uri=$path"

                    val targetClient = "target_client_id=" + URLEncoder.encode("ExperienceLeague", "UTF-8")
                    val headers: MutableMap<String, String> = HashMap()
                    // Headers given to loadUrl apply to this initial load only, not to pages the
                    // WebView navigates to afterwards.
                    headers["Authorization"] =
                        "Bearer " + mSharedPreferences.getString("accessToken", "")
                    // The enclosing null check on mUrl.value is what keeps this !! from throwing
                    // when the factory runs.
                    loadUrl("${mUrl.value!!.jump}?${targetRedirectUri}", headers)
                }
            })
        }
    }
}
