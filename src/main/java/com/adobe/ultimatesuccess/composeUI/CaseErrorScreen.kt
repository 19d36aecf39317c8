/*
 * Renders the screen shown when a case search finds nothing. The top has a header image, then a
 * bar with a back arrow, a centred logo and a round initials badge, and below that a message and a
 * button for opening a new case. The badge text comes from the first and last names stored in the
 * "credentials" shared preferences. The back arrow finishes the hosting activity when the context
 * is one. The badge starts ProfileActivity and the button starts CaseCreationActivity, both from
 * the composition's context.
 */
package com.adobe.ultimatesuccess.composeUI

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.Activities.CaseCreationActivity
import com.adobe.ultimatesuccess.Activities.ProfileActivity
import com.adobe.ultimatesuccess.R

@Composable
fun CaseErrorScreen(navHostController: NavHostController){
    val context= LocalContext.current
    // The defaults "N" and "A" are returned when a key is absent, so a user with no stored names
    // sees the badge "NA".
    val preferences:SharedPreferences=context.getSharedPreferences("credentials",
        Context.MODE_PRIVATE)
    val firstName=preferences.getString("first_name","N")
    val lastname=preferences.getString("last_name","A")
    // The as? cast yields null when the composition's context is not an Activity, and the back
    // arrow's click then does nothing.
    val activity=LocalContext.current as? Activity

    Column (Modifier
        .fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){

        Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxWidth()) {
            Image(painter = painterResource(id = R.drawable.gradient), contentDescription = "No case header image")

        }
        // The outer top padding adds 20dp above a fixed 68dp bar, and the arrow, logo and badge
        // are centred vertically within that bar.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .height(68.dp)
                    .padding(horizontal = 0.dp, vertical = 0.dp)
        ){
            // Indents the back arrow 25dp from the left edge.
            Spacer(modifier = Modifier.width(25.dp))
            Icon(
                painter = painterResource(id = R.drawable.back_arrow), contentDescription = "Go back",
                modifier = Modifier.clickable { activity?.finish() }, tint = Color.Black)
            // weight(1f) gives this row whatever width is left after the spacer, the arrow and the
            // 42dp badge. The logo is therefore centred in that leftover span rather than across
            // the full screen width.
            Row(horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().fillMaxHeight().weight(1f)){




                Image(painter = painterResource(id = R.mipmap.adobe_logo_white),
                    contentDescription ="Header Logo",
                    modifier = Modifier

                        .height(40.dp)
                        .width(80.dp))


            }
            // The negative x offset moves the drawn badge and its click area 26dp left without
            // changing the space the badge takes in layout. This keeps it clear of the right edge.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .width(42.dp)
                    .height(42.dp)
                    .offset(x = -26.dp, y =0.dp )
                    .clickable {
                        val profileIntent: Intent = Intent(context, ProfileActivity::class.java)
                        context.startActivity(profileIntent)

                    }
                    .background(Color(115, 38, 211), RoundedCornerShape(100f))
            ){

                // take(1) keeps at most the first character of each name, so "Jane" and "Doe" give
                // "JD". An empty stored name contributes nothing to the badge.
                Text( text = "${firstName!!.take(1)}${lastname!!.take(1)}",
                    color= Color.White,
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold)))


            }
        }

        // The 50dp vertical padding separates the message block from the top bar. The 24dp
        // horizontal padding keeps the text and button off the screen edges.
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier
            .padding(
                vertical = 50.dp,
                horizontal = 24.dp
            )
            .fillMaxWidth()){
            Text(text="There are no case that match your search.",
            fontSize= 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)))

            Text(text ="If you're experiencing an administrative or product issue, open new support case." ,
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                modifier = Modifier.padding(top = 16.dp))
            // clip comes before clickable so the press ripple stays inside the pill shape. The
            // background then fills that same shape. The last padding only pads the label inside
            // the pill, giving a 15dp margin above and below it.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier =
                Modifier
                    .padding(top = 30.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(500.dp))
                    .clickable {
                        // The case creation screen opens on top of this one. This screen stays on
                        // the back stack until the user's back arrow finishes it.
                        val caseIntent: Intent =
                            Intent(context, CaseCreationActivity::class.java)
                        context.startActivity(caseIntent)
                    }
                    .background(
                        colorResource(id = R.color.switch_blue),
                        RoundedCornerShape(500.dp)
                    )
                    .padding(vertical = 15.dp),

                ) {
                Text(
                    text = "Open a new support case", color = colorResource(
                        id = R.color.white
                    ), fontWeight = FontWeight.Bold
                )

            }

        }


    }


}
