/*
 * Shows one support case as a scrolling page with fixed labels over values from the given details,
 * the organization stored in the "credentials" preferences, and text for the numeric priority and
 * impact codes. Watchers come from the case's ccEmailList: Add hands the current list to
 * getAllEmailLists and then navigates to "addWatchers", while Remove sends the shortened list
 * through CasesViewModel. Two view model LiveData flags drive the screen: one turns on a spinner,
 * and the other makes the composable call reloadCaseDetails once and then clear the flag. The case
 * status picks the bottom buttons: Escalate and Close for an open case, or Reopen when status is
 * 1.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.CaseDetails
import com.adobe.ultimatesuccess.model.Watchers
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel

/**
 * The caller owns the case data and the reload, and this composable only reads details, so it
 * shows new values only after the caller passes in a new CaseDetails. Several fields below are
 * read with !!, so details must be non-null when it composes.
 */
@Composable
fun CaseDetails(navHostController: NavHostController, details: CaseDetails?, getAllEmailLists: (allEmailList: Array<String>) -> Unit, reloadCaseDetails: () -> Unit) {

    val context = LocalContext.current
    // This private preferences file supplies owner_org, adobeId, accessToken and enableAnalytics.
    // Each string is read with an empty default, so a missing key gives an empty string and not
    // null.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    // Indexed by priorityCode minus one in the when below, so the order of these entries must
    // match codes 1 to 4.
    val priorities = listOf(
        "Outage or extremely serious interruptions to operations.",
        "Serious interruptions to normal operations.",
        "Interruptions to normal operations.",
        "Minimal or no interruptions to normal operations."
    )



    val businessImpact = listOf(
        "Majority of users impacted.",
        "A specific group of users impacted.",
        "One or two user impacted."
    )


    // viewModel() returns the instance already held by the nearest ViewModelStoreOwner, so this
    // screen shares state with any other screen under the same owner.
    val model: CasesViewModel = viewModel()

    // Both flags are Compose State objects read through .value, and each change recomposes the
    // screen. Their values are null until the LiveData first emits.
    var isRemoving = model.isRemovingWatchers.observeAsState()

    var isWatchersAdded = model.isWatchersAdded.observeAsState()


    // The only assignment shown sets this to "Removing Watchers" when Remove is tapped, and
    // remember keeps it across recompositions.
    var loaderText by remember {
        mutableStateOf("Loader text")
    }


    // Reload the case once new watchers were added
    LaunchedEffect(isWatchersAdded.value) {
        // The effect restarts whenever the flag changes. Setting it back to false changes the key
        // once more, and that second run does nothing, so each true value triggers exactly one
        // reload.
        if (isWatchersAdded.value == true) {
            reloadCaseDetails()
            model.updateIsWatcherAdded(false)
        }
    }


    // The page scrolls, so the watchers and the case actions below the fold can be reached.
    Column(modifier = Modifier
        .fillMaxHeight()
        .verticalScroll(rememberScrollState())
        .padding(bottom = 100.dp)) {

        Column(
            modifier = Modifier.padding(top = 32.dp)
        ) {
            Text(
                text = "ORGANIZATION:", fontSize = 12.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
            // The organization comes from preferences, not from details, so it stays the same for
            // every case shown.
            Text(text = sharedPreferences.getString("owner_org", "")!!, modifier = Modifier.padding(top = 10.dp),
                color = colorResource(id = R.color.text_color), fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
        }


        Column(
            modifier = Modifier.padding(top = 32.dp)
        ) {
            Text(
                text = "CONTACT NAME:", fontSize = 12.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
            // The !! requires both details and agentAssigned.fullName to be non-null.
            Text(text = details?.agentAssigned?.fullName!!, modifier = Modifier.padding(top = 10.dp),
                color = colorResource(id = R.color.text_color), fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
        }


        Column(
            modifier = Modifier.padding(top = 32.dp)
        ) {
            Text(
                text = "PRODUCT:", fontSize = 12.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
            // Only this field falls back to "NA". The other text fields here use !! instead.
            Text(text = details?.productFamilyName ?: "NA", modifier = Modifier.padding(top = 10.dp),
                color = colorResource(id = R.color.text_color), fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
        }


        Column(
            modifier = Modifier.padding(top = 36.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "PRIORITY:", fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                Image(painter = painterResource(id = R.drawable.info_icon), contentDescription = "Priority Info", modifier = Modifier
                    .padding(start = 12.dp)
                    .width(18.dp)
                    .height(18.dp))
            }

            // The !! requires details and priorityText to be non-null, so details is also non-null
            // in the when that follows.
            Text(text = details?.priorityText!!, modifier = Modifier.padding(top = 12.dp), fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
            // Priority code 2 maps to priorities[1], "Serious interruptions to normal
            // operations.". Any code outside 1 to 4 shows an empty line.
            val priorityCode = when(details?.priorityCode) {
                1 -> {
                    priorities[0]
                }
                2 -> {
                    priorities[1]
                }
                3 -> {
                    priorities[2]
                }
                4 -> {
                    priorities[3]
                }
                else -> {
                    ""
                }
            }

            Text(text = priorityCode, modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.text_color),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
        }


        Column(
            modifier = Modifier.padding(top = 36.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "BUSINESS IMPACT:", fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                Image(painter = painterResource(id = R.drawable.info_icon), contentDescription = "Business impact Info", modifier = Modifier
                    .padding(start = 12.dp)
                    .width(18.dp)
                    .height(18.dp))
            }

            // Same !! precondition as the priority text, here on impactCodeText.
            Text(text = details?.impactCodeText!!, modifier = Modifier.padding(top = 16.dp), fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
            // Codes 1 to 3 map to businessImpact by position, so code 1 gives "Majority of users
            // impacted.". Any other code, or a null details, shows an empty line.
            val impactCode = when(details?.impactCode) {
                1 -> {
                    businessImpact[0]
                }
                2 -> {
                    businessImpact[1]
                }
                3 -> {
                    businessImpact[2]
                }
                else -> {
                    ""
                }
            }
            Text(text = impactCode, modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.text_color),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
        }


        Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top,
            modifier = Modifier
                .padding(top = 38.dp)
                .fillMaxWidth()) {
            Text(text = "WATCHERS", fontFamily = FontFamily(Font(R.font.adobe_clean_bold)))
            // The Add control appears for every status except 1, the status that shows the Reopen
            // button further down.
            if(details?.status != 1) {
                Row(
                    modifier = Modifier.clickable {
                        // The callback runs before navigation, so the caller holds the current
                        // watchers when the add screen opens. A null list skips the callback but
                        // still navigates.
                        details?.ccEmailList?.let { getAllEmailLists(it) }
                         // Tracking only happens when the stored flag is true, and a missing flag
                         // counts as false.
                         if(sharedPreferences.getBoolean("enableAnalytics", false)) {
                            val  dataToSend = HashMap<String, String>()
                            dataToSend["screenName"] = "Case Detail Page"
                            MobileCore.trackAction("Add Watchers", dataToSend)
                         }
                        navHostController.navigate("addWatchers")
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Add", color = colorResource(
                            id = R.color.text_color
                        ), fontSize = 17.sp, fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                    Image(painter = painterResource(id = R.drawable.edit_icon), contentDescription = "Edit Watchers",
                        modifier = Modifier
                            .width(20.dp)
                            .height(20.dp)
                            .padding(start = 9.dp))
                }
            }

        }

        // The `== true` check fails for a null details, a null list or an empty list, so the whole
        // watcher box is skipped in those cases. A true result also proves details is non-null,
        // and that allows the plain details.status read further down.
        if(details?.ccEmailList?.isNotEmpty() == true) {

            val ccEmailList = details.ccEmailList
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth()
                    .shadow(4.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
            ) {
                Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
                    // Each email gets its own row, and the lambda below captures that row's email
                    // as `it`.
                    ccEmailList?.forEach {
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(text = it)
                            // Remove follows the same status rule as Add, so a case with status 1
                            // shows its watchers read-only.
                            if(details.status != 1) {
                                Row(
                                    modifier = Modifier
                                        .border(
                                            1.dp,
                                            colorResource(id = R.color.color_light_black),
                                            shape = RoundedCornerShape(500.dp)
                                        )
                                        .clip(shape = RoundedCornerShape(500.dp))
                                        .clickable {
                                            loaderText = "Removing Watchers"
                                            // This clears the added flag before the update call,
                                            // so only a later change back to true restarts the
                                            // reload effect.
                                            model.updateIsWatcherAdded(false)
                                            // Every entry equal to this row's email is dropped,
                                            // not just the first. For example, [a, b, a] with a
                                            // removed gives [b].
                                            val finalEmailList = ccEmailList.filter { email ->
                                                email != it
                                            }
                                            // The arguments are positional: the case id, then
                                            // adobeId and owner_org from preferences, the fixed
                                            // "IMS" value, and the remaining emails as an array.
                                            val watchers = Watchers(
                                                details.caseId,
                                                sharedPreferences.getString("adobeId", "")!!,
                                                sharedPreferences.getString("owner_org", "")!!,
                                                "IMS",
                                                finalEmailList.toTypedArray()
                                            )
                                            // The stored access token is passed with the watchers.
                                            // Nothing here updates details, so the row stays on
                                            // screen until the caller reloads the case.
                                            model.updateWatchersEmailApiCall(
                                                sharedPreferences.getString(
                                                    "accessToken",
                                                    ""
                                                )!!, watchers
                                            )

                                        }
                                        .padding(horizontal = 16.dp, vertical = 6.dp)
                                ) {
                                    Text(text = "Remove")
                                }
                            }
                        }
                    }
                }

            }
        }


        // The spinner and loaderText show only while the view model's removing flag is exactly
        // true. A null value before the first emit shows nothing.
        if(isRemoving.value == true) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Text(text = loaderText, fontSize = 17.sp, fontFamily = FontFamily(Font(R.font.adobe_clean_regular)))
            }
        }


        Column(modifier = Modifier.padding(top = 50.dp)) {
            // This bare !! asserts that details is non-null. Kotlin then smart-casts the
            // parameter, so the rest of the block reads its fields without ?. calls.
            details!!
            if(details.status != 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            1.dp,
                            colorResource(id = R.color.color_light_black),
                            shape = RoundedCornerShape(500.dp)
                        )
                        .clip(shape = RoundedCornerShape(500.dp))
                        .clickable {
                            // The escalate row stays clickable after escalation, but a tap then
                            // does nothing, and only the label changes to "Already Escalated".
                            if (!details.isEscalated) {
                                navHostController.navigate("escalate")
                            }
                        }
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = if (details.isEscalated) "Already Escalated" else "Escalate to management",
                        fontSize = 20.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                }
                // Close Case navigates straight to "closeCase" with no check here, and it is
                // offered only alongside Escalate for a status other than 1.
                Row(
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .fillMaxWidth()
                        .background(
                            colorResource(id = R.color.switch_blue),
                            shape = RoundedCornerShape(500.dp)
                        )
                        .clip(shape = RoundedCornerShape(500.dp))
                        .clickable { navHostController.navigate("closeCase") }
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Close Case",
                        fontSize = 20.sp,
                        color = Color.White,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                }
            }
            else {
                // canReopen sets both the colour and the clickability. When it is false, the
                // button turns dark gray and taps are ignored, so the "reopen" route is never
                // opened.
                Row(
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .fillMaxWidth()
                        .background(
                            colorResource(
                                id = if (details.canReopen) R.color.switch_blue else R.color.dark_gray
                            ),
                            shape = RoundedCornerShape(500.dp)
                        )
                        .clip(shape = RoundedCornerShape(500.dp))
                        .clickable(enabled = details.canReopen, onClick = { navHostController.navigate("reopen") })
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Reopen Case",
                        fontSize = 20.sp,
                        color = Color.White,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                }
            }
        }

    }


}
