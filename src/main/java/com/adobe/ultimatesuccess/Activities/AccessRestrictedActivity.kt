/*
 * Shows a restricted-access notice with a button that opens a fixed web address in a viewer app
 * and a logout button. When the section enters composition, it reads the "enableAnalytics" flag
 * from the private "credentials" preferences and, if the flag is set, reports the screen state.
 * Logging out signs out of the auth manager, blanks the stored account fields in that same
 * preferences file, then restarts MainActivity in a fresh task and finishes the current activity.
 */
package com.adobe.ultimatesuccess.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.MainActivity
import com.adobe.ultimatesuccess.R

/**
 * Hosts the restricted screen; its onCreate only installs the Compose content, so the composables
 * below see this activity as their LocalContext.
 */
class AccessRestrictedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AccessRestrictedPage()
        }
    }
}

/** The screen: ComposableSingletonsAccessRestrictedActivityKt's themed Surface around AccessRestrictedSectionView. */
@Composable
fun AccessRestrictedPage() {
    ComposableSingletonsAccessRestrictedActivityKt.themedScreen()
}

/**
 * Builds the notice body and the logout row; the analytics flag read here and the fields cleared
 * on logout all live in the "credentials" file opened with MODE_PRIVATE.
 */
@Composable
fun AccessRestrictedSectionView() {
    // This is the hosting activity when shown by AccessRestrictedActivity, which the logout
    // handler relies on when it casts it to ComponentActivity and finishes it.
    val myContext = LocalContext.current
    val sharedPref: SharedPreferences = myContext!!.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Keyed on Unit, so the tracking call runs once each time the section enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        val analyticstrack =
            sharedPref?.getBoolean("enableAnalytics", false)
        // The safe call makes the value a nullable Boolean; comparing it with true treats null and
        // an absent key (default false) the same way, as off.
        if (analyticstrack == true) {
            MobileCore.trackState("Access restricted", null)
        }
    }
    // The two weighted children split the height: weights 1 and 0.15 give the message column about
    // 87% (1/1.15) and the logout row about 13% (0.15/1.15).
    Column(
        modifier = Modifier.fillMaxHeight()
            .background(colorResource(R.color.products_bg_color))
            .padding(start = 26.dp, end = 26.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight is applied before verticalScroll, so the column keeps its bounded share and
        // its content scrolls when the texts are taller than that share on short screens.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState(0)).fillMaxWidth().fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Error message
                Text(
                    text = stringResource(R.string.access_restriction_txt),
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(R.color.black),
                    fontSize = 28.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.restriction_content_txt),
                    color = colorResource(R.color.black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.restriction_learn_txt),
                    color = colorResource(R.color.black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )

                Spacer(modifier = Modifier.height(30.dp))

                // Opens the Adobe business site
                Button(
                    onClick = {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse("https://business.adobe.com/")
                        myContext!!.startActivity(i)
                    },
                    modifier = Modifier
                        .height(45.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(
                            R.color.switch_blue
                        )
                    ),
                    border = BorderStroke(0.dp, colorResource(R.color.switch_blue)),
                    content = ComposableSingletonsAccessRestrictedActivityKt.learnMoreLabel
                )

                Spacer(modifier = Modifier.height(30.dp))

                // Without fillMaxWidth, TextAlign.Center only centres the lines within the text's
                // own width, which matters once the note wraps to several lines.
                Text(
                    text = stringResource(R.string.admin_txt),
                    color = Color.Gray,
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                    textAlign = TextAlign.Center
                )

            }
        }
        // Holds only the logout button, pinned under the scrolling message by the outer column's
        // SpaceBetween arrangement.
        Row(modifier = Modifier.fillMaxWidth().weight(0.15f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The order matters: sign out of the auth manager, overwrite each stored field with an
            // empty string and isLoggedIn with false, and commit synchronously so the values are
            // written before the next activity starts. Then launch MainActivity with CLEAR_TASK
            // and NEW_TASK so the old back stack is emptied and back cannot return here.
            Button(
                onClick = {
                    val preferences: SharedPreferences = myContext.getSharedPreferences("credentials", Context.MODE_PRIVATE)
                    AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().logout();
                    val editor = preferences.edit()
                    editor.putString("accessToken", "")
                    editor.putBoolean("isLoggedIn", false)
                    editor.putString("first_name", "")
                    editor.putString("last_name", "")
                    editor.putString("owner_org", "")
                    editor.putString("adobeId", "")
                    editor.putString("email", "")
                    editor.putString("country_code", "")
                    editor.commit()

                    val intent = Intent(myContext!!, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK

                    myContext!!.startActivity(intent)
                    (myContext as ComponentActivity).finish()
                },
                modifier = Modifier.height(43.dp).padding(horizontal = 20.dp).fillMaxWidth(),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White
                ),
                border = BorderStroke(0.dp, Color.White),
                content = ComposableSingletonsAccessRestrictedActivityKt.logoutLabel
            )
        }
    }
}
