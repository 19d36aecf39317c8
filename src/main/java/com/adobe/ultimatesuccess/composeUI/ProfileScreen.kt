/*
 * Draws the profile page from the user details kept in the "credentials" shared preferences and
 * logs a screen view once, but only when the enableAnalytics flag is on. Below a HeaderView there
 * is a scrolling card with an initials badge, the full name and three tappable rows separated by
 * thin dividers. The first two rows navigate through the given NavHostController. The sign-out row
 * ends the auth session and clears the stored session and name values. It then restarts
 * MainActivity as a fresh task. Every analytics call first checks the same enableAnalytics
 * preference, which is false when the key is missing.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.MainActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.navigation.NavItem
import java.util.HashMap

@Composable
fun ProfileScreen(navHostController: NavHostController){

    val context = LocalContext.current
    // This one preferences handle is read by the badge and the name, and the click handlers both
    // read and write it. Other screens see the same values only if they open the same
    // "credentials" file.
    val sharedPref = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    // The Unit key makes the effect run once each time the screen enters composition, not on every
    // recomposition, so one visit logs one state.
    LaunchedEffect(Unit) {
        // Track app state
        if (sharedPref.getBoolean("enableAnalytics", false)) {
            // The map goes along with the state as context data; screenName repeats the state
            // name, so the view and the actions below can be grouped under one screen.
            val contextData: MutableMap<String, String> = HashMap()
            contextData["screenName"] = "Profile Page"
            MobileCore.trackState("Profile Page", contextData)
        }
    }

    // The outer column fills the height and paints it white. The header stays outside the scroll
    // area below, so it stays in place while the card scrolls.
    Column (modifier = Modifier
        .background(Color.White)
        .fillMaxHeight())
    {
        HeaderView(
            navHostController,
            true,
            true
        )
        // verticalScroll comes before padding, so the 26/30 dp insets belong to the scrolled
        // content and move with it rather than framing a fixed viewport.
        Column(
            modifier =Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 26.dp,
                    top = 30.dp,
                    end = 26.dp,
                    bottom = 30.dp
                )
                .background(Color.White)
                .fillMaxSize()
        ) {
            // This font is reused by the name text. The rows further down declare their own local
            // font of the same name, which hides this one inside their blocks.
            val font = FontFamily(Font(R.font.adobe_clean_bold))
            Text(
                text = "Profile",
                color = Color.Black,
                fontSize = 28.sp,
                fontFamily = font
            )
            // The top padding is applied before shadow and background, so the 40 dp gap sits
            // outside the card. The shadow and the light grey fill start only below it.
            Column(
                modifier =Modifier
                    .padding(
                        top = 40.dp
                    )
                    .shadow(10.dp, ambientColor = Color(0, 0, 0), spotColor = Color(0, 0, 0))
                    .background(Color(250, 250, 250), shape = RoundedCornerShape(2.dp))

            ) {
                // Centring here only affects children narrower than the card, that is the badge
                // and the name row. The tappable rows fill the width themselves.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = 40.dp
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Round badge with the user's initials
                    Row(
                        modifier = Modifier
                            .width(160.dp)
                            .height(160.dp)
                            .background(Color(115, 38, 211), shape = RoundedCornerShape(80.dp))
                            .clickable { },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The "N" and "A" defaults apply only when a key is missing. A stored
                        // value is used as is, so index 0 needs each stored name to have at least
                        // one character.
                        val fname = sharedPref.getString("first_name","N")
                        val lname = sharedPref.getString("last_name","A")
                        // Takes the first character of each name. For example, "Sam" and "Lee"
                        // give "SL", and with both keys missing the result is "NA". Case is kept
                        // as stored.
                        val initials = "" + fname!!.toCharArray()[0] + lname!!.toCharArray()[0]
                        val fontInitials = FontFamily(Font(R.font.adobe_clean_bold))
                        // The initials take the theme's background colour, so they show up against
                        // the purple fill of the badge.
                        Text(
                            text = initials,
                            modifier = Modifier.padding(top = 0.dp),
                            color = MaterialTheme.colorScheme.background,
                            fontSize = 80.sp,
                            fontFamily = fontInitials,
                            textAlign = TextAlign.Start
                        )
                    }

                    // These are read again with the same keys and defaults as for the badge, so
                    // the name line and the initials come from the same stored values.
                    val firstName = sharedPref.getString("first_name","N")
                    val lastName = sharedPref.getString("last_name","A")

                    Row(
                        modifier = Modifier
                            .padding(
                                vertical = 16.dp
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The !! only throws if a stored value is null. A missing key already
                        // falls back to its default, so it cannot cause this.
                        Text(
                            text = firstName!! + " " + lastName!!,
                            color = colorResource(id = R.color.black),
                            fontSize = 23.sp,
                            fontFamily = font
                        )
                    }
                    // The 52 dp top padding separates the name block from the first divider. The
                    // divider is a Spacer inside a Row.
                    Row(
                        modifier = Modifier
                            .padding(
                                top = 52.dp
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // A 1 dp strip of black at 10% alpha, stretched to the row width, serves
                        // as the divider line. The same pattern repeats between the rows below.
                        Spacer(
                            modifier = Modifier
                                .height(1.dp)
                                .fillMaxWidth()
                                .background(Color(0f, 0f, 0f, 0.1f))
                        )
                    }

                    // clickable sits on the full-width outer row, so the whole strip, padding
                    // included, responds to taps, not just the label or the icon.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = {
                                if (sharedPref.getBoolean("enableAnalytics", false)) {
                                    val contextData: MutableMap<String, String> = HashMap()
                                    contextData["screenName"] = "Profile Page"
                                    // The action is logged before navigation, so it is recorded
                                    // even though the screen changes at once afterwards.
                                    MobileCore.trackAction("Update personal information", contextData)
                                }
                                navHostController.navigate("UpdateProfileInfo")
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Horizontal padding, then full width, then vertical padding give each
                        // label and its trailing icon a 26 dp inset. SpaceBetween pushes the icon
                        // to the right edge.
                        Row(
                            modifier = Modifier
                                .padding(
                                    horizontal = 26.dp
                                )
                                .padding(
                                    top = 30.dp,
                                    bottom = 30.dp
                                )
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val font = FontFamily(Font(R.font.adobe_clean_bold))
                            Text(
                                text = "Update Personal Information",
                                color = colorResource(id = R.color.black),
                                fontSize = 18.sp,
                                fontFamily = font
                            )

                            // The open-in-new-tab icon is 20 by 20 dp. The chevrons on the other
                            // rows are 18 by 9 dp, so this row has a different trailing icon.
                            Image(
                                modifier = Modifier
                                    .height(20.dp)
                                    .width(
                                        20.dp
                                    ),
                                painter = painterResource(R.drawable.open_new_tab),
                                contentDescription = "Update Personal Information"
                            )
                        }
                    }
                    Row {
                        Spacer(
                            modifier = Modifier
                                .height(1.dp)
                                .fillMaxWidth()
                                .background(Color(0f, 0f, 0f, 0.1f))
                        )
                    }

                    // The About row navigates by NavItem.About.path and, unlike the other two
                    // rows, sends no analytics action.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = {
                                navHostController.navigate(NavItem.About.path)
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(
                                    horizontal = 26.dp
                                )
                                .fillMaxWidth()
                                .padding(
                                    top = 30.dp,
                                    bottom = 30.dp
                                ),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val font = FontFamily(Font(R.font.adobe_clean_bold))
                            Text(
                                text = "About Ultimate Success",
                                color = colorResource(id = R.color.black),
                                fontSize = 18.sp,
                                fontFamily = font
                            )

                            Image(
                                modifier = Modifier
                                    .height(18.dp)
                                    .width(
                                        9.dp
                                    ),
                                painter = painterResource(R.drawable.cheveron),
                                contentDescription = "About Ultimate Success"
                            )
                        }
                    }
                    Row {
                        Spacer(
                            modifier = Modifier
                                .height(1.dp)
                                .fillMaxWidth()
                                .background(Color(0f, 0f, 0f, 0.1f))
                        )
                    }

                    // Sign-out steps run in a fixed order. The action is logged while the user is
                    // still signed in, then the auth session ends, then local state is cleared,
                    // and only then does the app restart.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = {
                                if (sharedPref.getBoolean("enableAnalytics", false)) {
                                    val contextData: MutableMap<String, String> = HashMap()
                                    contextData["screenName"] = "Profile Page"
                                    MobileCore.trackAction("Sign out", contextData)
                                }
                                AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().logout()
                                // Clear the stored session and user details
                                val editor = sharedPref.edit()
                                editor.putString("accessToken", "")
                                editor.putBoolean("isLoggedIn", false)
                                editor.putString("first_name", "")
                                editor.putString("last_name", "")
                                editor.putString("owner_org", "")
                                editor.commit()
                                val intent = Intent(context, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                context.startActivity(intent)
                                (context as ComponentActivity).finish()
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The sign-out label row uses the same inset and SpaceBetween layout as
                        // the About row, so the two chevrons line up.
                        Row(
                            modifier = Modifier
                                .padding(
                                    horizontal = 26.dp
                                )
                                .fillMaxWidth()
                                .padding(
                                    top = 30.dp,
                                    bottom = 30.dp
                                ),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val font = FontFamily(Font(R.font.adobe_clean_bold))
                            Text(
                                text = "Sign Out",
                                color = colorResource(id = R.color.black),
                                fontSize = 18.sp,
                                fontFamily = font
                            )

                            Image(
                                modifier = Modifier
                                    .height(18.dp)
                                    .width(
                                        9.dp
                                    ),
                                painter = painterResource(R.drawable.cheveron),
                                contentDescription = "Sign Out"
                            )
                        }
                    }
                }
            }
        }
    }
}
