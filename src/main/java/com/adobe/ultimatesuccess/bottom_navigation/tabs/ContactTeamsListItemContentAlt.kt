/*
 * Draws a team member's avatar for a lazy list position with no overflow badge. Every index,
 * including 4, becomes a 70 dp circle with a 2 dp white border, filled with the member's color,
 * with the member's shortName in 24 sp bold white text. Its output matches the non-badge branch of
 * ContactTeamsListItemContent.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R

internal class ContactTeamsListItemContentAlt(
    private val items: List<AdobeTeamMembersListModel>,
    private val contanctUltimateList: List<AdobeTeamMembersListModel>)
    {
        @Composable
        operator fun invoke(
            item: LazyItemScope,
            index: Int
        ) {
            // Reading items[index] requires index to be within items as well as
            // contanctUltimateList, otherwise it throws IndexOutOfBoundsException.
            val member = items[index]
            // The fill color comes from hexStringToColor applied to the member's cirCularColor
            // string.
            Box(
                modifier = Modifier
                    .size(70.dp)
                    .background(hexStringToColor(contanctUltimateList[index].cirCularColor), shape = CircleShape)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            )
            {
                Text(
                    contanctUltimateList[index].shortName, modifier = Modifier.wrapContentSize(),
                    color = Color.White, fontSize = 24.sp,
                    fontFamily = FontFamily( Font( R.font.adobe_clean_bold )),
                    textAlign = TextAlign.Center
                )
            }
        }
}
