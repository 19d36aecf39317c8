/*
 * Shows a login failure screen with a heading at the top and a "Try Again" button at the bottom.
 * On first composition it records an analytics state, but only if the "enableAnalytics" flag in
 * the "credentials" preferences is set. Tapping the button logs out through the auth manager,
 * blanks the stored account fields, and restarts MainActivity in a fresh task. The composable must
 * be hosted in a ComponentActivity, because the button handler casts the context to one in order
 * to finish it.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.MainActivity
import com.adobe.ultimatesuccess.R

@Composable
fun LoginErrorView() {
    val context = LocalContext.current
    // These same "credentials" preferences are read for the analytics flag and rewritten when the
    // button is tapped.
    val credentialsSharedPref = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)


    // Keying the effect on Unit runs it once when the view enters composition, so recompositions
    // do not send the state again.
    LaunchedEffect(Unit) {
        // A missing key reads as false, so nothing is tracked until the flag has been explicitly
        // stored as true.
        val isAnalyticsEnabled = credentialsSharedPref.getBoolean("enableAnalytics", false)
        if (isAnalyticsEnabled) {
            MobileCore.trackState("Login Error View", null)
        }
    }

    // SpaceBetween pins the heading row to the top and the button row to the bottom of the
    // full-height column.
    Column (
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        Row(
            modifier = Modifier.padding(top = 57.dp)
                .background(
                    colorResource(id = R.color.black_transparent),
                    RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 20.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "An Error Occured!",
                fontSize = 22.sp,
                fontFamily = FontFamily(
                    Font(R.font.adobe_clean_bold)
                )
            )
        }

        // A 500.dp corner radius is larger than half the row's height, so the shape is clamped
        // into fully rounded ends. Clip and clickable come after the inner padding, so the click
        // ripple is bounded by that rounded shape.
        Row(
            modifier = Modifier.padding(bottom = 40.dp)
                .border(
                    1.dp,
                    colorResource(id = R.color.switch_blue),
                    RoundedCornerShape(500.dp)
                )
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .clip(RoundedCornerShape(500.dp))
                .clickable {
                    val credentialsSharedPref =
                        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
                    // The auth session is ended before the locally stored credentials are cleared.
                    AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().logout()
                    // Each field is overwritten with an empty string, and isLoggedIn with false,
                    // rather than being removed. commit() writes synchronously, so the values are
                    // persisted before the new activity starts.
                    with(credentialsSharedPref.edit()) {
                        putString("accessToken", "")
                        putBoolean("isLoggedIn", false)
                        putString("first_name", "")
                        putString("last_name", "")
                        putString("owner_org", "")
                        putString("adobeId", "")
                        putString("email", "")
                        putString("country_code", "")
                        putString("language", "")
                        commit()
                    }
                    // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back
                    // cannot return to this screen.
                    Intent(context, MainActivity::class.java).also { intent ->
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        context.startActivity(intent)
                        (context as ComponentActivity).finish()
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Try Again",
                color = colorResource(id = R.color.switch_blue),
                fontSize = 22.sp,
                fontFamily = FontFamily(
                    Font(R.font.adobe_clean_regular)
                )
            )
        }
    }
}
