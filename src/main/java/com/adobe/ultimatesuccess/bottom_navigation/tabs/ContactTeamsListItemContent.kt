/*
 * Draws one round avatar for a position in a lazy list of team members: a 70 dp circle with a 2 dp
 * white border and 24 sp bold centered text. Position 4 becomes a white "+N" badge counting the
 * members past the first four. Every other position shows that member's shortName on their own
 * circle color.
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

internal class ContactTeamsListItemContent(
    private val items: List<AdobeTeamMembersListModel>,
    private val contanctUltimateList: List<AdobeTeamMembersListModel>
    ) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // Reading items[index] means index must be within items as well as contanctUltimateList,
        // or the call throws IndexOutOfBoundsException.
        val item = items[index]
        if (index == 4) {
            // The fifth circle shows how many members are left beyond the first four
            var hiddenMemberCount = contanctUltimateList.size - 4
            Box(
                modifier = Modifier
                    .size(70.dp)
                    .background(Color.White, shape = CircleShape)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            )
            {
                // The text is black because the circle behind it is white, and the count is joined
                // to "+" by string concatenation, so it prints as a plain integer.
                Text(
                    "+" + hiddenMemberCount,
                    modifier = Modifier.wrapContentSize(), color = Color.Black, fontSize = 24.sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.adobe_clean_bold
                        )
                    ),
                    textAlign = TextAlign.Center
                )

            }
        } else {
            // Every position other than 4 draws the member at the same index in
            // contanctUltimateList, filled with the color that hexStringToColor returns for that
            // member's cirCularColor string.
            Box(
                modifier = Modifier
                    .size(70.dp)
                    .background(hexStringToColor(contanctUltimateList[index].cirCularColor), shape = CircleShape)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            )
            {
                Text(
                    contanctUltimateList[index].shortName,
                    modifier = Modifier.wrapContentSize(), color = Color.White, fontSize = 24.sp,
                    fontFamily = FontFamily(
                        Font(
                            R.font.adobe_clean_bold
                        )
                    ),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
