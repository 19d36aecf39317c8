/*
 * Opens a URL supplied by the caller in a JavaScript-enabled WebView below the header, with fixed
 * client and redirect query parameters added. The stored access token is attached only when the
 * URL has the same scheme and authority as Config.BASE_URL.
 */
package com.adobe.ultimatesuccess.composeUI

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.utils.Config
import java.net.URLEncoder
import java.util.HashMap

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewForUrls(navHostController: NavHostController, url:String) {
    val context = LocalContext.current
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        HeaderView(navHostController, false,true)
        // The factory builds and loads the WebView once, so recomposing with a different url does
        // not reload it.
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
                    // The user's token goes only to the app's own server, never to a page elsewhere
                    val own = Uri.parse(Config.BASE_URL)
                    // When the origin check fails, the map stays empty and loadUrl adds no extra
                    // headers.
                    val headers = HashMap<String, String>().apply {
                        if (Uri.parse(url).let { it.scheme == own.scheme && it.authority == own.authority })
                            put("Authorization", "Bearer " + sharedPreferences.getString("accessToken", ""))
                    }
                    // The header map applies to this load request only, and any later navigation
                    // inside the WebView does not get it from here.
                    loadUrl(url+"?target_client_id=YOUR_CLIENT_ID&target_redirect_uri=https://account.example/profile",headers)
                }
            }
        )
    }
}
