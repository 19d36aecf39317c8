/*
 * Asks StatusViewModel for a jump token URL, using the access token stored in preferences. Once
 * the observed LiveData holds a value, it shows a header above a WebView that opens that URL. The
 * caller's community flag picks the client id string. That id is sent both in the token request
 * and in the query string. The same stored access token also goes out as a bearer Authorization
 * header on the page load.
 */
@file:JvmName("WebviewActivityKt")

package com.adobe.ultimatesuccess.Activities

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.composeUI.HeaderView
import com.adobe.ultimatesuccess.viewmodel.StatusViewModel
import java.net.URLEncoder

@Composable
fun SubscribeButtonView(navController: NavHostController,redirectionUrl: String,isFromCommunity: Boolean) {


    val statusViewModel = viewModel<StatusViewModel>()

    val context = LocalContext.current
    // This is the same "credentials" file whose accessToken is read twice below, once in the
    // effect and once for the WebView header.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    // Stays null until the view model posts a result, and the recomposition on that change is what
    // brings up the web view.
    val subscription by statusViewModel.subscribeJumpTokenUrl.observeAsState()

    // Requests the jump token once; the web view is shown when it arrives.
    LaunchedEffect(Unit) {
        // For an absent key the empty-string default is returned, so the !! does not throw in that
        // case.
        val accessToken: String = sharedPreferences.getString("accessToken", "")!!
        statusViewModel.fetchJumpToken(accessToken,if (isFromCommunity) "DXLithiumProd" else "adobedotcom_status", "token",redirectionUrl)
    }

    // Nothing is drawn until the jump token URL has arrived.
    if (subscription !==null) {

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            HeaderView(navController,false,true)

            // The factory runs only when the view is first created, and there is no update block,
            // so later changes to subscription do not reload the page.
            AndroidView(
                factory = {context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // A plain WebViewClient keeps link navigation inside this WebView instead
                        // of handing it to an external browser.
                        webViewClient = WebViewClient()

                        val encodedClientId =
                            if (isFromCommunity) "DXLithiumProd" else "adobedotcom_status"
                        val postData =
                            "target_client_id=${URLEncoder.encode(encodedClientId,"UTF-8")}&target_redirect_uri=${URLEncoder.encode(redirectionUrl,"UTF-8")}"
                        val headers = mutableMapOf("Authorization" to "Bearer ${sharedPreferences.getString("accessToken", "")}")

                        // The parameters are sent as a query string appended to jump, not as a
                        // request body, along with the bearer header.
                        loadUrl(subscription!!.jump + "?${postData}",headers)
                    }
                }
            )
        }
    }

}
