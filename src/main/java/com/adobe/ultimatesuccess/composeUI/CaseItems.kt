/*
 * Renders one case as a tappable card in a list. Cards for cases whose status is "Closed" (any
 * letter case) get a gray outline and fill. All other cases get green. A white content panel sits
 * inset 12dp from the left, so the fill shows as a colored strip on that edge. Tapping the card
 * opens CaseDetailsActivity and passes the case's caseId under the "caseId" extra. The case's
 * place in displayedItems is computed only to build the accessibility label.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.Activities.CaseDetailsActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.Cases

@Composable
fun CaseItems(case: Cases, displayedItems: List<Cases>) {
    val context = LocalContext.current
    // indexOf matches by equals and returns the first hit, so among equal entries all get the
    // first position. A case missing from the list gets -1 + 1 = 0. Example: the third of five
    // items has index 2, giving position 3 and the label "Item 3 of 5".
    val itemPosition = displayedItems.indexOf(case) + 1
    val totalItems = displayedItems.size

    // The 9dp vertical padding spaces cards apart, and the black shadow is drawn around each card.
    Row (
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp)
            .shadow(
                elevation = 10.dp,
                ambientColor = Color.Black,
                spotColor = Color.Black
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ){
        // The border and the fill use the same status check, so a card's outline always matches
        // its left strip. The click target and the accessibility label cover this whole rounded
        // row.
        Row (
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = if (case.statusText.equals("Closed", ignoreCase = true)) colorResource(id = R.color.color_gray_closed) else colorResource(
                    id = R.color.color_green
                ),
                    shape = RoundedCornerShape(10.dp)
                )
                .clickable(onClick = {
                    val intent = Intent(context, CaseDetailsActivity::class.java)
                    intent.putExtra("caseId", case.caseId)
                    context.startActivity(intent)
                })
                .semantics {
                    // Screen readers announce the card's place in the list, such as "Item 3 of 5",
                    // using the position computed above.
                    contentDescription = "Item $itemPosition of $totalItems"
                }
                .background(
                    color = if (case.statusText.equals(
                            "Closed",
                            ignoreCase = true
                        )
                    ) colorResource(id = R.color.color_gray_closed) else colorResource(
                        id = R.color.color_green
                    ),
                    RoundedCornerShape(10.dp)
                )
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top){


            // The 12dp start padding leaves the tinted fill visible as a left strip. The 1dp end
            // padding keeps the right border from being covered. The corner sizes run topStart,
            // topEnd, bottomEnd, bottomStart, so only the right corners are rounded, by 5dp.
            Row(
                modifier = Modifier
                    .padding(start = 12.dp, end = 1.dp)
                    .fillMaxWidth()
                    .background(
                        color = colorResource(id = R.color.white),
                        shape = RoundedCornerShape(0.dp, 5.dp, 5.dp, 0.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weights 0.95 and 0.05 split the panel's width between this text column and
                // the chevron, so long text cannot push the chevron off screen.
                Column(
                    modifier = Modifier
                        .weight(0.95f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // statusText, caseId and title are asserted non-null with !!, so a case
                    // missing any of them throws NullPointerException while rendering. A null
                    // status still fails the "Closed" check above and would get green styling
                    // first.
                    Text(
                        text = case.statusText!!,
                        color = colorResource(id = R.color.switch_blue),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                    // The "Case # " prefix and the id are separate Text elements in one row,
                    // sharing the same size and bold font.
                    Row(
                        modifier = Modifier.padding(top = 1.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Case # ",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )
                        Text(
                            text = case.caseId!!,
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )
                    }

                    // maxLines = 1 keeps every card to a single title line, and longer titles are
                    // cut off.
                    Text(
                        text = case.title!!,
                        modifier = Modifier.padding(top = 1.dp),
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                        maxLines = 1
                    )
                }
                // The chevron only hints that the card can be tapped; the click is handled by the
                // enclosing row.
                Image(
                    painter = painterResource(id = R.drawable.cheveron),
                    contentDescription = "Click to expand list",
                    modifier = Modifier
                        .weight(0.05f)
                )
            }
        }
    }
}
