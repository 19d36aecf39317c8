/*
 * Draws one product status entry as a shadowed card: a strip in the item's own color, then a white
 * body showing the product name and severity. Tapping the title row or its chevron icon toggles
 * two remembered flags, `expanded` and `isDivider`, which always change together. `expanded` turns
 * the chevron; `isDivider` adds a divider and an event row whose tap opens StatusDetailsActivity
 * with the item attached. Items whose severity is exactly "Available" show a green check and
 * ignore every tap.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.Activities.StatusDetailsActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.tabs.hexStringToColor
import com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel

/**
 * The whole list is passed in only to build the accessibility label, so the caller must pass the
 * same sorted list the item was taken from.
 */
@Composable
fun ProductStatusItem(displayitemView: ProductStatusDispalyItemModel,
                      sortedProductsList: List<ProductStatusDispalyItemModel>
) {
    val context = LocalContext.current
    // Both flags start false and are remembered, so they survive recomposition but reset if this
    // item leaves composition, for example when it is scrolled out of a lazy list.
    var expanded by remember { mutableStateOf(false) }
    var isDivider by remember { mutableStateOf(false) }

    // indexOf compares with equals and returns -1 when there is no match, so a missing item is
    // labelled "Item 0 of N". With equal duplicates, each copy gets the first match's position.
    // For the third entry, indexOf gives 2, so the label reads "Item 3 of N".
    val index = sortedProductsList.indexOf(displayitemView) + 1
    val itemCount = sortedProductsList.size


    // The outermost row adds spacing between cards and carries the shadow and the position label
    // for screen readers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp)
            .semantics { contentDescription = "Item $index of $itemCount" }
            .shadow(elevation = 10.dp, spotColor = Color.Black, ambientColor = Color.Black)) {

        // Border and background use the same color, parsed from the item's hex string by
        // hexStringToColor. Only the part not covered by the white body is visible.
        Row(
            modifier = Modifier
                .border(1.dp, hexStringToColor(displayitemView.color), RoundedCornerShape(10.dp))
                .background(
                    hexStringToColor(displayitemView.color),
                    RoundedCornerShape(10.dp)
                )
                .fillMaxWidth(),
        ) {
            // The white body is inset 15dp at the start and 1dp at the end, which leaves a 15dp
            // colored strip on the left and a 1dp colored edge on the right. Only its right
            // corners are rounded, so it sits flush against the strip.
            Row(
                modifier = Modifier
                    .padding(start = 15.dp, end = 1.dp)
                    .fillMaxWidth()
                    .background(
                        colorResource(id = R.color.white),
                        RoundedCornerShape(0.dp, 5.dp, 5.dp, 0.dp)
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Column {

                    // Passing indication = null with a remembered interaction source makes the row
                    // tappable without a ripple.
                    val interactionSourceRow = remember { MutableInteractionSource() }

                    Row(
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 15.dp)
                            .clickable(interactionSource = interactionSourceRow, indication = null) {
                                // The match is exact and case-sensitive, so any other severity
                                // string, including "available", makes the item expandable.
                                if (displayitemView.severity != "Available") {
                                    expanded = !expanded
                                    // This branch always leaves isDivider equal to the new value
                                    // of expanded.
                                    if (expanded) {
                                        isDivider = true
                                    } else {
                                        isDivider = false
                                    }
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Weights of 2 and 1 give the text column two thirds of the row and the
                        // icon area one third.
                        Column(
                            modifier = Modifier
                                .weight(2f)
                        ) {

                            Text(
                                displayitemView.productName,
                                color = Color.Black,
                                fontSize = 15.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                            )

                            Text(
                                displayitemView.severity,
                                color = Color.Black,
                                fontSize = 13.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                modifier = Modifier.padding(top = 5.dp)
                            )
                        }



                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .align(Alignment.CenterVertically),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The weighted spacer takes all free width, which pushes the icon to
                            // the end of its area.
                            Spacer(Modifier.weight(1f))

                            val interactionSourceImage = remember { MutableInteractionSource() }
                            // The severity picks the icon. "Available" gets the stock check
                            // circle; every other value gets the chevron drawable, which rotates
                            // as the item expands and collapses.
                            val imageVector = if (displayitemView.severity == "Available") {
                                Icons.Default.CheckCircle
                            } else {
                                ImageVector.vectorResource(id = R.drawable.cheveron)
                            }
                            // The description tells screen-reader users whether the icon is a
                            // status or a control.
                            val imageDescription =
                                if (displayitemView.severity == "Available") "Status is green" else "Click to expand list"
                            // The icon has its own click handler with the same toggle logic as the
                            // title row. Expanded items turn it 90 degrees.
                            Icon(
                                imageVector = imageVector, contentDescription = imageDescription,
                                modifier = Modifier
                                    .clickable(interactionSource = interactionSourceImage, indication = null) {
                                        if (displayitemView.severity != "Available") {
                                            expanded = !expanded
                                            if (expanded) {
                                                isDivider = true
                                            } else {
                                                isDivider = false
                                            }
                                        }
                                    }
                                    .rotate(if (expanded) 90f else 0f),
                                tint = if (displayitemView.severity == "Available") colorResource(id = R.color.color_green_2) else Color.Black
                            )
                        }


                    }

                    //FOR DIVIDER AND SECOND ITEM IN LAYOUTS
                    if (isDivider) {

                        // The divider and event row are composed only while isDivider is true.
                        // Given the guards above, that can only happen for items that are not
                        // "Available".
                        HorizontalDivider(color = Color.LightGray, thickness = 1.dp)

                        // This third interaction source also keeps the event row free of a ripple.
                        val interactionSourceHorizontalLine = remember { MutableInteractionSource() }

                        Row(
                            modifier = Modifier
                                .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 15.dp)
                                .fillMaxWidth()
                                .clickable(interactionSource = interactionSourceHorizontalLine, indication = null) {
                                    // This check repeats the guard from the toggles, so the
                                    // details screen never opens for an "Available" item.
                                    if (displayitemView.severity != "Available") {
                                        val intent = Intent(
                                            context,
                                            StatusDetailsActivity::class.java
                                        )
                                        // The model is Serializable. StatusDetailsActivity reads
                                        // the item back under the "STATUS_DETAILS" key.
                                        intent.putExtra(
                                            "STATUS_DETAILS",
                                            displayitemView
                                        )
                                        // The launch uses the composition's LocalContext. That
                                        // works as long as that context can start an activity, as
                                        // an Activity context can.
                                        context.startActivity(intent)
                                    }
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // A 9dp dot repeats the item's status color next to the event id.
                            Box(
                                modifier = Modifier
                                    .size(9.dp)
                                    .background(
                                        hexStringToColor(displayitemView.color), shape = CircleShape
                                    )
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            // When eventId is empty, the text becomes "Event ID # " with a
                            // trailing space instead of an id.
                            Text(
                                "Event ID #${if (displayitemView.eventId.isNotEmpty()) displayitemView.eventId else " "}",
                                color = Color.Black,
                                fontSize = 15.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                            )

                        }


                    }

                }

            }
        }


    }





}
