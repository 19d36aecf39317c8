/*
 * Shows a screen that asks the view model for a jump token using the stored access token, then
 * opens the returned jump address in a JavaScript-enabled WebView below the header. The fetch runs
 * from a one-time effect, and the observed LiveData state recomposes the screen when the result
 * arrives, so the WebView is built only after that.
 */
package com.adobe.ultimatesuccess.composeUI

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.WebViewModel
import java.net.URLEncoder
import java.util.HashMap

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun Web(navController: NavHostController) {
    val webViewModel = viewModel<WebViewModel>()
    // As Compose state, a value posted by fetchJumpToken triggers recomposition, and it stays null
    // while the LiveData holds nothing.
    val mUrl = webViewModel.jumpToken.observeAsState()
    val context = LocalContext.current
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Keyed on Unit, the fetch runs once when Web enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        val token = sharedPreferences.getString("accessToken", "")!!
        webViewModel.fetchJumpToken(token)
    }
    // The web view is only shown once the jump token has been fetched
    if (mUrl.value?.jump != null) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            HeaderView(navController, true,true)
            // The factory runs only when the view is first created, and with no update block a
            // later jump value does not reload the page.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        webViewClient = WebViewClient()
                        val postData =
                            "target_client_id=" + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8")
                        val headers = HashMap<String, String>().apply {
                            put("Authorization", "Bearer " + sharedPreferences.getString("accessToken", ""))
                        }
                        loadUrl(mUrl.value!!.jump+"?target_client_id=YOUR_CLIENT_ID&target_redirect_uri=${Config.ACCOUNT_PROFILE}",headers)
                    }
                }
            )
        }
    }
}
