/*
 * Builds the top header of the case-creation screen. It is a 210dp box with rounded bottom
 * corners, holding a cropped gradient image behind a centered column with a navigation row, a
 * "Steps" title and a two-step progress indicator. CaseCreationHeaderView passes its
 * NavHostController down to CaseHeaderView, which uses it only for the back arrow. CaseHeaderView
 * also reads the "credentials" shared preferences to show initials in a round badge that opens
 * ProfileActivity. Nothing is remembered between recompositions, so every composition reads the
 * preferences again.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.Activities.ProfileActivity
import com.adobe.ultimatesuccess.R

/**
 * The outer Column holds only the Box, so the header's height is the Box's fixed 210dp.
 */
@Composable
fun CaseCreationHeaderView(navHostController: NavHostController) {
    Column {
        // The border and the clip use the same shape, square on top and rounded 16dp at the
        // bottom, so the grey outline and the clipped image corners line up. The zero padding
        // between them has no effect.
        Box(
            modifier = Modifier
                .height(210.dp)
                .border(
                    BorderStroke(0.5.dp, Color.Gray),
                    shape = RoundedCornerShape(
                        bottomStart = 16.dp,
                        bottomEnd = 16.dp,
                        topStart = 0.dp,
                        topEnd = 0.dp
                    )
                )
                .padding(0.dp)
                .clip(
                    shape = RoundedCornerShape(
                        bottomStart = 16.dp,
                        bottomEnd = 16.dp,
                        topStart = 0.dp,
                        topEnd = 0.dp
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The image comes first in the Box, so the column is drawn over it. Crop scales it to
            // cover the whole 210dp box without distortion and cuts off any overflow.
            Image(
                painter = painterResource(id = R.drawable.gradient_background_case_creation),
                contentDescription = "Case creation header image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // The column fills the box and centers its stack of spacer, 68dp header row, title and
            // step row. Any height left over in the 210dp box is split evenly above and below the
            // stack.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Because the stack is centered, this spacer moves the whole stack down by 7.5dp,
                // not 15dp.
                Spacer(modifier = Modifier.height(15.dp))
                CaseHeaderView(navHostController)

                Text(
                    text = "Steps", modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp), color = Color.White, fontSize = 18.sp, fontFamily = FontFamily(
                            Font(R.font.adobe_clean_bold)
                        ), textAlign = TextAlign.Center
                )

                //Step 1/2
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // First step circle. The 34dp white circle minus 8dp padding on each side
                    // leaves 18dp for the green tick.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .background(Color.White, CircleShape)
                            .padding(8.dp),
                        contentAlignment = Alignment.Center

                    ) {
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.tick_icon),
                            contentDescription = "Step one completed",
                            tint = colorResource(R.color.color_green_2)
                        )
                    }

                    // Connector line between the circles. Padding comes before width, so the slot
                    // is 100dp wide, with a white strip of 80dp by 1.5dp and a 10dp gap on each
                    // side.
                    Box(
                        modifier = Modifier
                            .padding(start = 10.dp, end = 10.dp)
                            .width(80.dp)
                            .height(1.5.dp)
                            .background(Color.White)
                    )

                    // Second step circle. The 3dp bottom padding lifts the centered digit slightly
                    // so it looks vertically centered.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .background(Color.White, CircleShape)
                            .padding(bottom = 3.dp),
                        contentAlignment = Alignment.Center


                    ) {
                        // The "2" is fixed text, and no state decides which step is shown as done
                        // or current.
                        Text(
                            text = "2",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontFamily = FontFamily(
                                Font(R.font.adobe_clean_bold)
                            ),
                            textAlign = TextAlign.Center
                        )
                    }


                }
            }
        }
    }
}

/**
 * Lays out a 25dp spacer, the back arrow, a weighted row that takes the remaining width for the
 * logo, and a 42dp profile badge.
 */
@Composable
fun CaseHeaderView(navHostController: NavHostController) {
    //Navigate Back button
    val context = LocalContext.current
    // The preferences are read directly and not observed, so a later change to the stored names
    // does not trigger a recomposition.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(horizontal = 0.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        //Start Spacer
        Spacer(
            modifier = Modifier
                .width(25.dp)
        )
        // Only the icon's own bounds respond to taps, not the 25dp spacer beside it.
        Icon(
            painter = painterResource(R.drawable.back_arrow),
            contentDescription = "Go back",
            modifier = Modifier.clickable {
                // If the back stack has nothing to pop, popBackStack returns false and the result
                // is ignored, so the tap does nothing.
                navHostController.popBackStack()
            },
            tint = Color.White
        )

        //Image
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The color filter tints the logo white whatever its source colors are.
            Image(
                painter = painterResource(id = R.drawable.adobe_header),
                contentDescription = "Header Logo",
                modifier = Modifier
                    .height(40.dp)
                    .width(80.dp),
                colorFilter = ColorFilter.tint(colorResource(id = R.color.white))
            )
        }
        //Profile
        Row(
            modifier = Modifier
                .width(42.dp)
                .height(42.dp)
                .offset(x = -26.dp, y = 0.dp)
                .clickable {
                    // This starts ProfileActivity with no extras or flags. The badge appears 26dp
                    // left of its laid-out slot because offset moves where it is drawn without
                    // changing the row's layout.
                    context.startActivity(Intent(context, ProfileActivity::class.java))
                }
                .background(Color(115, 38, 211), shape = RoundedCornerShape(100f)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Initials are the first character of each stored name, with 'N' and 'A' as fallbacks,
            // and they are not uppercased. A missing key falls back through getString's default,
            // and a stored empty string falls back through firstOrNull. For example, an absent
            // first_name and an empty last_name both end up as "NA".
            Text(
                text = "${sharedPreferences.getString("first_name", "N")!!.toCharArray().firstOrNull() ?: 'N'}${sharedPreferences.getString("last_name", "A")!!.toCharArray().firstOrNull() ?: 'A'}",
                color = Color.White,
                fontSize = 18.sp,
                fontFamily = FontFamily(
                    Font(R.font.adobe_clean_bold)
                )
            )
        }
    }
}
