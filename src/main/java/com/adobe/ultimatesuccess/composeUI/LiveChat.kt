/*
 * Shows a chat web page in a full-size WebView inside Compose and passes it the user's stored
 * details once the page has loaded. On first composition it asks for notification permission on
 * API 33 and up, then builds a start message from the "credentials" preferences and posts it with
 * window.postMessage only when the finished page's origin matches the configured chat URL's
 * origin. Files the page asks for go through a GetMultipleContents launcher and back to the
 * WebView's callback, and confirm dialogs are cancelled. A JSBridge registered as
 * "AndroidInterface" can minimize the chat or close it, which destroys the stored WebView and
 * finishes the activity.
 */
package com.adobe.ultimatesuccess.composeUI

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.utils.JSBridge

import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LiveChat(minimize: ()-> Unit) {
    val context = LocalContext.current
    // Set by the factory so closeWebview can reach the created WebView; it stays null until the
    // factory runs.
    val webviewState = remember { mutableStateOf<WebView?>(null) }
    val sharedPreferences = context.getSharedPreferences("credentials",Context.MODE_PRIVATE)
    // onShowFileChooser replaces this with the WebView's callback before the picker opens; the
    // initial no-op callback takes any result that arrives while no chooser is pending.
    var fileChooserCallback: ValueCallback<Array<Uri>> = ValueCallback { }
    val attchmentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uri ->
            if (uri.isNotEmpty()) {
                // Answering null when nothing was picked tells WebView the chooser was cancelled,
                // so the page can open another chooser later.
                fileChooserCallback.onReceiveValue(uri.toTypedArray())
            } else {
                fileChooserCallback.onReceiveValue(null)
            }
        })

    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (!isGranted) {
                Toast.makeText(
                    context,
                    "Notification Permission is required to download fields",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    )
    // Keyed on Unit, so the check runs once when the composable enters composition; the permission
    // only exists from API 33, hence the version test.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val chatOrigin = webOrigin(Config.CHAT_URL)
    // Every stored value goes through jsEscape, so a quote or backslash in a preference cannot end
    // the string literal; missing keys become empty strings, and the target origin limits delivery
    // to the chat origin.
    val javascriptCode = """
                            window.postMessage({
                                msgType: 'adbCHAT_START',
                                body: {
                                    "mapped_locale": "en_us",
                                    "orgId": "${jsEscape(sharedPreferences.getString("adobeId", ""))}",
                                    "surface_locale": "en_us",
                                    "type":"EXPERIENCE_CLOUD",
                                    "flowId": "",
                                    "imsAccessToken": "${jsEscape(sharedPreferences.getString("accessToken", ""))}",
                                    "imsUserProfile": {
                                        "account_type": "type1",
                                        "last_name": "${jsEscape(sharedPreferences.getString("last_name", ""))}",
                                        "userId": "${jsEscape(sharedPreferences.getString("userId", ""))}",
                                        "emailVerified": "true",
                                        "countryCode": "US",
                                        "name": "${jsEscape(sharedPreferences.getString("first_name", ""))} ${jsEscape(sharedPreferences.getString("last_name", ""))}",
                                        "first_name": "${jsEscape(sharedPreferences.getString("first_name", ""))}",
                                        "email": "${jsEscape(sharedPreferences.getString("email", ""))}"
                                    },
                                    "persistentChat": true
                                }
                            }, "${jsEscape(chatOrigin)}");
                            """

    val webviewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Matching on origin rather than the full URL means every page load on the chat
            // origin, redirects included, gets the start message, while pages on other origins get
            // none.
            if (chatOrigin != null && webOrigin(url) == chatOrigin) {
                view?.evaluateJavascript(javascriptCode, null)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Returning false lets this WebView load every navigation itself instead of handing it
            // elsewhere.
            return false
        }
    }
    // The factory and every update set this same client, so the file chooser and the confirm
    // override stay in place across recompositions.
    val chromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Storing the callback before launching lets the launcher's result reach this request;
            // the non-null assertion throws if WebView passes null.
            fileChooserCallback = filePathCallback!!
            attchmentLauncher.launch("*/*")
            // True tells WebView the chooser is being handled and the callback will be answered.
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Cancelling makes every confirm() in the page return false, and returning true
            // suppresses the default dialog.
            result?.cancel()
            return true
        }
    }

    AndroidView(
        factory = {
            val webView = WebView(it).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.allowFileAccessFromFileURLs = true
                // The bridge gets a close action and minimize; page scripts reach it as
                // window.AndroidInterface.
                addJavascriptInterface(JSBridge(context, { closeWebview(context, webviewState) }, minimize), "AndroidInterface")
                webChromeClient = chromeClient
                layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                webViewClient = webviewClient
            }
            webviewState.value = webView
            webView.loadUrl(Config.CHAT_URL)
            webView.evaluateJavascript("window.onbeforeunload = null;",null)
            webView
        },
        update = {

            it.apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true

                webChromeClient = chromeClient
                // Adding under the same name replaces the earlier bridge object, and WebView
                // exposes newly added interfaces to the page only after its next load.
                addJavascriptInterface(JSBridge(context, { closeWebview(context, webviewState) }, minimize), "AndroidInterface")
                webViewClient = webviewClient
            }
        }

    )

}

// Escapes a stored value for use inside a double-quoted JavaScript string literal.
private fun jsEscape(value: String?): String {
    // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and control
    // characters; the substring drops the outer quotes, so a"b becomes a\"b, and a null value
    // yields the text null.
    val quoted = JSONObject.quote(value.toString())
    return quoted.substring(1, quoted.length - 1)
}

// Returns the scheme, host and port of a URL in the form used as a web origin.
private fun webOrigin(url: String?): String? {
    if (url == null) return null
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase() ?: return null
    val host = uri.host?.lowercase() ?: return null
    return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
}

/**
 * Throws if the factory has not stored a WebView yet or if the context is not a ComponentActivity.
 */
private fun closeWebview(context: Context, webViewState: MutableState<WebView?>) {
    webViewState.value!!.destroy()
    (context as ComponentActivity).finish()
}
