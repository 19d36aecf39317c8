/*
 * Draws one team-member card for a list: a white pill-shaped card with a coloured circle holding
 * the member's short name, then the name, the title and an email row. All text and colours come
 * from the one AdobeTeamMembersListModel passed in, and nothing is kept between recompositions.
 * The only working interaction is the email row, which hands the composition's Context and the
 * item's email to sendEmail. The same 80.dp corner radius is used for the shadow, the background
 * and the button clip so that their outlines match.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.tabs.AdobeTeamMembersListModel
import com.adobe.ultimatesuccess.bottom_navigation.tabs.hexStringToColor
import com.adobe.ultimatesuccess.bottom_navigation.tabs.sendEmail

@Composable
fun AdobeMembersListItem(adobeMebersItem: AdobeTeamMembersListModel) {
    // LocalContext can only be read during composition, so it is captured here for the click
    // lambda further down.
    val context = LocalContext.current

    // Paints the list's background colour behind the card, so the 24.dp margins around the card
    // show that colour.
    Box(
        modifier = Modifier.background(colorResource(id = R.color.products_bg_color)),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier order matters: padding comes first, so the shadow and the white background are
        // drawn inside the margins. With top at 0.dp, stacked cards are kept apart only by each
        // card's 24.dp bottom padding.
        Column(
            Modifier
                .padding(
                    start = 24.dp,
                    top = 0.dp,
                    end = 24.dp,
                    bottom = 24.dp
                )
                .shadow(8.dp, RoundedCornerShape(80.dp))
                .background(
                    color = Color.White,
                    RoundedCornerShape(80.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 80.dp corners on a 110.dp-high button add up to 160.dp, which is more than the
            // height, so Compose scales each corner down to 55.dp and the shape becomes a full
            // pill.
            val shape = RoundedCornerShape(80.dp)
            // Zero contentPadding lets the Row reach the button's edges, so the circle sits only
            // 3.5.dp from the left edge.
            Button(
                onClick = {},
                modifier = Modifier
                    .height(110.dp)
                    .clip(shape)
                    .background(color = Color.White)
                ,
                shape = shape,
                contentPadding = PaddingValues(0.dp)
            ) {
                Row(
                    Modifier
                        .fillMaxSize()
                        .background(color = Color.White),
                    Arrangement.Start,
                    Alignment.CenterVertically
                ) {

                    // A 104.dp circle in a 110.dp-high row leaves about 3.dp above and below it,
                    // since the Row centres it vertically. wrapContentSize is applied after the
                    // background, so it centres the initials inside the filled circle.
                    Box(
                        modifier = Modifier
                            .padding(
                                start = 3.5.dp
                            )
                            .size(
                                104.dp
                            )
                            .background(
                                color = hexStringToColor(adobeMebersItem.cirCularColor),
                                shape = CircleShape
                            )
                            .wrapContentSize(Alignment.Center)
                    ) {
                        Text(
                            text = adobeMebersItem.shortName,
                            color = Color.Black,
                            fontSize = 28.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                    }

                    Spacer(modifier = Modifier.width(24.dp))

                    Column {
                        // TextAlign.Center only affects lines within the text's own width. The
                        // parent Column still places the text at the start.
                        Text(
                            text = adobeMebersItem.name,
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        // The title uses a small 10.sp size and a resource colour, so it reads as
                        // secondary to the name above.
                        Text(
                            text = adobeMebersItem.title,
                            color = colorResource(id = R.color.solution_status_color),
                            fontSize = 10.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(5.dp))

                        // The clickable modifier sits on the whole Row, so a tap on the icon, the
                        // gap or the label all trigger sendEmail.
                        Row(Modifier.clickable {
                            sendEmail(context, adobeMebersItem.email)
                        }
                        , verticalAlignment = Alignment.Top) {
                            Icon(
                                imageVector = Icons.Outlined.Email,
                                contentDescription = "Click to open email",
                                tint = (colorResource(id = R.color.color_dark_gray_2))
                            )

                            Spacer(modifier = Modifier.width(6.dp))

                            // The Row aligns its children to the top. The 2.dp top padding moves
                            // the label down to line up with the icon.
                            Text(
                                text = stringResource(R.string.email_txt),
                                modifier = Modifier.padding(top = 2.dp),
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}
