/*
 * Draws the app's 68dp top bar: an optional back arrow, a logo centered in the remaining width,
 * and a round badge showing the user's initials. The initials come from the "credentials" shared
 * preferences, which are read on every composition. Tapping the arrow finishes the hosting
 * activity, and tapping the badge opens ProfileActivity unless the header is already on the
 * profile screen.
 */
package com.adobe.ultimatesuccess.composeUI

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.Activities.ProfileActivity
import com.adobe.ultimatesuccess.R

@Composable
fun HeaderView(navHostController: NavHostController, isProfile: Boolean = false, isBackBtn: Boolean = false) {
    val context = LocalContext.current
    // The first characters of "first_name" and "last_name" make up the badge text. For example,
    // stored "Sam" and "Lee" give "SL", and missing keys fall back to "N" and "A", giving "NA".
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // as? yields null when the context is not an Activity, so the back tap then does nothing.
    var activity = LocalContext.current as? Activity


    Row(modifier = Modifier
        .background(color = colorResource(id = R.color.products_bg_color))
        .fillMaxWidth()
        .height(68.dp)
        .padding(horizontal = 0.dp, vertical = 0.dp), verticalAlignment = Alignment.CenterVertically) {

        // The arrow and its 25dp lead-in spacer are only composed when isBackBtn is set.
        if(isBackBtn){
            Spacer(modifier = Modifier.width(25.dp))
            Icon(
                painter = painterResource(R.drawable.back_arrow),
                contentDescription = "Go back",
                tint = Color.Black,
                modifier = Modifier.clickable {
                    // This closes the whole activity instead of popping a navigation destination.
                    activity?.finish()
                }
            )
        }

        // weight(1f) gives this row the width left over after the arrow and the 42dp badge, so the
        // logo is centered in that space, not across the full screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Image(
                painter = painterResource(R.drawable.adobe_header),
                contentDescription = "Header Logo",
                modifier = Modifier
                    .height(40.dp)
                    .width(80.dp)
            )
        }
        // The offset shifts the badge 26dp left when drawn, but layout still reserves its full
        // 42dp. The 100px corner radius is clamped to half the size, which makes the badge a
        // circle.
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .width(42.dp)
                .height(42.dp)
                .offset(x = -26.dp, y = 0.dp)
                .clickable {
                    // On the profile screen the tap is ignored, so a second ProfileActivity is not
                    // stacked on top.
                    if (!isProfile) {
                        context.startActivity(Intent(context, ProfileActivity::class.java))
                    }
                }
                .background(Color(115,38,211), RoundedCornerShape(100f))
        ) {
            // Initials of the stored first and last name
            Text(
                text = "" + sharedPreferences.getString("first_name", "N")!!.toCharArray()[0] + sharedPreferences.getString("last_name", "A")!!.toCharArray()[0],
                color = Color.White,
                fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
        }
    }
}
