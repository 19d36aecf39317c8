/*
 * Renders an About screen with Jetpack Compose: a header, the installed app version, a list of
 * legal links, an analytics opt-in switch, consent text and a footer notice. Every tracking call
 * first checks the "enableAnalytics" flag in the "credentials" preferences. The switch is the only
 * place in this screen that writes that flag and passes the choice on to MobileCore and
 * AdobeAnalyticsManager. Links leave the screen in two ways: one opens an external viewer through
 * an Intent, and the others hand a URL to the caller's updateUrl callback and then navigate to the
 * "StaticUrls" route.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.adobe.creativesdk.foundation.adobeinternal.analytics.AdobeAnalyticsManager
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.utils.Config

/**
 * Takes the nav controller used for in-app navigation and a callback that receives each in-app
 * page URL just before the screen navigates to "StaticUrls"; where that URL is kept is up to the
 * caller.
 */
@Composable
fun AboutScreen(navHostController: NavHostController,
                updateUrl: (url: String) -> Unit){
    // Starts true and is not changed anywhere in this function, so the opt-in row below is
    // composed on every pass.
    val showAnalyticsToggle = remember { mutableStateOf(true) }
    val context = LocalContext.current
    // A missing "enableAnalytics" key reads as false everywhere in this screen, so nothing is
    // tracked until the user opts in.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Holds the switch position. It starts false and is filled from preferences only inside the
    // effect below, so on the first frame the switch can show off even for a user who has opted
    // in.
    val analyticsEnabled = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the screen enters composition rather than on every
    // recomposition, which keeps the page-view event from firing repeatedly.
    LaunchedEffect(Unit) {
        analyticsEnabled.value = sharedPreferences.getBoolean("enableAnalytics",false)
        // Reads the preference again rather than the state just set; both come from the same
        // stored value, so they give the same answer here.
        if (sharedPreferences.getBoolean("enableAnalytics",false)){
            val contextDataMapOnPageLaunch = HashMap<String, String>()
            contextDataMapOnPageLaunch["screenName"] = "About Page"
            // Sends one page-view state carrying a single context entry, screenName, and only for
            // users who have opted in.
            MobileCore.trackState("About Page", contextDataMapOnPageLaunch)
        }
    }
    // Looked up on every recomposition; the flags value 0 asks for basic package info only, which
    // includes versionName.
    val packageInfo  = context.packageManager.getPackageInfo(context.packageName, 0)
    // The outer column sets the background and a 50 dp bottom gap. Only the inner column scrolls,
    // so the header stays fixed while everything below it moves.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(bottom = 50.dp)
            .background(
                colorResource(id = R.color.products_bg_color)
            )
    ) {
        HeaderView(navHostController, false, true)
        // Holds all content below the header and scrolls it vertically; rememberScrollState keeps
        // the position across recompositions.
        Column(modifier = Modifier
            .verticalScroll(rememberScrollState())
            .background(
                colorResource(id = R.color.products_bg_color)
            )
            .padding(top = 20.dp, bottom = 40.dp)
            .fillMaxWidth()
            .fillMaxHeight()
        ) {
            Row(modifier = Modifier
                .background(
                    Color.White
                )
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "Version:",
                    color = colorResource(id = R.color.black),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(
                        Font(R.font.adobe_clean_regular)
                    )
                )
                // versionName is nullable; when it is null, only the "Version:" label is shown.
                packageInfo.versionName?.let {
                    Text(
                        text = it,
                        color = colorResource(id = R.color.black),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(
                            Font(R.font.adobe_clean_regular)
                        ),
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
            // Padding comes before clickable in the chain, so the tap area is the region inside
            // the padding, stretched to full width by the later fillMaxWidth.
            Row(modifier = Modifier
                .padding(start = 16.dp, top = 26.dp, end = 16.dp, bottom = 13.dp)
                .clickable {
                    // Preferences are read on each tap instead of using analyticsEnabled, so a
                    // change made with the switch takes effect at once. apply() updates the
                    // in-memory values before its disk write finishes.
                    if (sharedPreferences.getBoolean("enableAnalytics", false)){
                        val contextData = java.util.HashMap<String, String>()
                        contextData["screenName"] = "About Page"
                        MobileCore.trackAction("Terms of Use", contextData)
                    }
                    // Unlike the other links, this one leaves the app: the ACTION_VIEW Intent
                    // hands the address to whatever activity the system resolves for it.
                    val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.examplecorp.example/go/ent_terms_linkfree_en"))
                    context.startActivity(intent)
                }
                .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "Terms of Use",
                    color = colorResource(id = R.color.black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(
                        Font(R.font.adobe_clean_regular)
                    ),
                    textDecoration = TextDecoration.Underline
                )
            }
            // This row has no fillMaxWidth, so its tap target is only as wide as its text plus
            // padding, unlike the rows around it.
            Row(modifier = Modifier
                .padding(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 13.dp)
                .clickable {
                    if (sharedPreferences.getBoolean("enableAnalytics", false)){
                        val contextData = java.util.HashMap<String, String>()
                        contextData["screenName"] = "About Page"
                        MobileCore.trackAction("Example Corp Privacy Policy", contextData)
                    }
                    // The URL goes to updateUrl before navigate is called, so the caller already
                    // holds the new address when the route is requested.
                    updateUrl(Config.EXAMPLE_CORP_PAGES + "/go/privacy_policy_en")
                    navHostController.navigate("StaticUrls")
                },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "Example Corp Privacy Policy",
                    color = colorResource(id = R.color.black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(
                        Font(R.font.adobe_clean_regular)
                    ),
                    textDecoration = TextDecoration.Underline
                )
            }
            Row(modifier = Modifier
                .padding(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 13.dp)
                .fillMaxWidth()
                .clickable {
                    if (sharedPreferences.getBoolean("enableAnalytics", false)){
                        val contextData = java.util.HashMap<String, String>()
                        contextData["screenName"] = "About Page"
                        MobileCore.trackAction("Do Not Sell or Share my personal information", contextData)
                    }
                    // Each in-app link is built by plain string concatenation onto
                    // Config.EXAMPLE_CORP_PAGES. Because the path starts with a slash, a base
                    // ending in a slash would produce a double slash.
                    updateUrl(Config.EXAMPLE_CORP_PAGES + "/go/ca-rights")
                    navHostController.navigate("StaticUrls")
                },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "Do Not Sell or Share My Personal Information",
                    color = colorResource(id = R.color.black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(
                        Font(R.font.adobe_clean_regular)
                    ),
                    textDecoration = TextDecoration.Underline
                )
            }
            Row(modifier = Modifier
                .padding(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 13.dp)
                .fillMaxWidth()
                .clickable {
                    // Every legal link follows the same order: an optional tracking action named
                    // after the link and tagged with screenName, then the navigation. Tracking
                    // never blocks or changes where the tap leads.
                    if (sharedPreferences.getBoolean("enableAnalytics", false)){
                        val contextData = java.util.HashMap<String, String>()
                        contextData["screenName"] = "About Page"
                        MobileCore.trackAction("Third-Party Notices", contextData)
                    }
                    updateUrl(Config.EXAMPLE_CORP_PAGES + "/go/thirdparty")
                    navHostController.navigate("StaticUrls")
                },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "Third party notices",
                    color = colorResource(id = R.color.black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(
                        Font(R.font.adobe_clean_regular)
                    ),
                    textDecoration = TextDecoration.Underline
                )
            }
            // The opt-in row is composed only while showAnalyticsToggle holds true.
            if (showAnalyticsToggle.value) {
                Row(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 13.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Takes 70% of the row width and leaves the rest for the switch, which
                    // SpaceBetween pushes to the far end.
                    Text(
                        text = "Send usage info/send crash info/crash notice",
                        modifier = Modifier.fillMaxWidth(0.7f),
                        color = colorResource(id = R.color.black),
                        fontSize = 18.sp,
                        fontFamily = FontFamily(
                            Font(R.font.adobe_clean_regular)
                        ),
                        textDecoration = TextDecoration.Underline
                    )
                    // checked mirrors analyticsEnabled, so the switch moves only when
                    // onCheckedChange writes that state. The preference write and the state update
                    // happen in the same handler, keeping the screen and later taps in step.
                    Switch(
                        checked = analyticsEnabled.value,
                        // Persists the opt-in choice and applies it to both analytics SDKs
                        onCheckedChange = {
                            val editor = sharedPreferences.edit()
                            editor.putBoolean("enableAnalytics", it)
                            editor.apply()
                            analyticsEnabled.value = it
                            if (it) {
                                // Opting in turns on AdobeAnalyticsManager reporting first and
                                // then sets MobileCore to OPT_IN. Opting out runs in the mirror
                                // order, setting MobileCore first, so both paths update both SDKs.
                                AdobeAnalyticsManager.getInstance().enableAnalyticsReporting()
                                MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN)
                            } else {
                                MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT)
                                AdobeAnalyticsManager.getInstance().disableAnalyticsReporting()
                            }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colorResource(R.color.white),
                            checkedTrackColor = colorResource(R.color.switch_blue),
                            uncheckedThumbColor = colorResource(R.color.switch_blue),
                            uncheckedTrackColor = colorResource(R.color.white),
                            uncheckedBorderColor = colorResource(R.color.switch_blue)
                        )
                    )
                }
            }
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 13.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Static consent notice, shown whatever the switch position.
                Text(
                    text = "By continuing to use this app, you agree to share your app activity and crash data with Example Corp to help improve our apps and personalize your experience. You can change your preferences in the settings at any time.",
                    color = colorResource(id = R.color.black),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(
                        Font(R.font.adobe_clean_regular)
                    )
                )
            }
            // Tapping Learn More sends no tracking action, even for opted-in users; it only sets
            // the URL and navigates to StaticUrls.
            Row(modifier = Modifier
                .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 13.dp)
                .fillMaxWidth()
                .clickable {
                    updateUrl(Config.EXAMPLE_CORP_PAGES + "/privacy/app-usage-info-faq.html")
                    navHostController.navigate("StaticUrls")
                },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
        ) {
            // Uses the italic font and the switch colour to set this link apart from the
            // underlined black legal links above.
            Text(
                text = "Learn More",
                color = colorResource(id = R.color.switch_blue),
                fontSize = 15.sp,
                fontFamily = FontFamily(
                    Font(R.font.adobe_clean_it)
                ),
                textDecoration = TextDecoration.Underline
            )
        }
            // The outer row paints a full-width white band; the inner row only adds padding around
            // the notice text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.white)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Row(modifier = Modifier
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 20.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The black_opacity_70 colour renders this notice in a lighter tone than the
                    // rest of the screen's text.
                    Text(
                        text = "\u00a9 2024 Example Corp. All rights reserved. Example Corp, the Example Corp logo and Example Corp Ultimate Success are either registered trademarks or trademarks of Example Corp in the United States and/or other countries. All other trademarks are the property of their respective owners.",
                        color = colorResource(id = R.color.black_opacity_70),
                        fontSize = 15.sp,
                        fontFamily = FontFamily(
                            Font(R.font.adobe_clean_regular)
                        )
                    )
                }
            }
        }
    }
}
