/*
 * Shows a full-screen column with the shared header on top and a WebView below that opens the
 * inner circle page, sending the access token saved in the "credentials" preferences as a bearer
 * Authorization header.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.utils.Config

@Composable
fun InnerCircleLoadUrls(
    navController: NavHostController
) {

    val context = LocalContext.current

    // The token is read only inside the WebView factory, so a token saved later does not reach a
    // WebView that already exists.
    val sharedPreferences = context.getSharedPreferences(
        "credentials",
        Context.MODE_PRIVATE
    )

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        //Header layout
        HeaderView(
            navHostController = navController
        )

        // The factory loads the page once when the WebView is created.
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A plain WebViewClient keeps link navigation inside this WebView rather than
                    // handing it to another app.
                    webViewClient = WebViewClient()
                    // With no stored token, the value falls back to empty and the header becomes
                    // just "Bearer ".
                    val header = HashMap<String, String>().also { newHeader ->
                        newHeader["Authorization"] = "Bearer ${sharedPreferences.getString("accessToken", "")}"
                    }
                    loadUrl(Config.INNER_CIRCLE_URL,header)
                }
            }
        )




    }
}
