/*
 * Renders a form for closing a support case: the user picks one of three reasons from an inline
 * dropdown, types a description and taps Submit. Submit checks both inputs, may log an analytics
 * action, then builds a request from values in the "credentials" shared preferences and passes it
 * to CasesViewModel.escalateCase. Two LiveData values from that ViewModel drive the rest of the
 * screen. isLoading blocks repeat taps and shows a spinner, and isCaseEscalated, once true, is
 * reset and the screen leaves through the activity's back action. Key handlers let Tab and
 * Shift+Tab move focus between fields on hardware keyboards.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.CaseEscalationRequestModel
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel
import java.util.HashMap

/**
 * Composable screen for one case. caseId may be null while rendering, but it must be non-null when
 * a valid Submit runs, because the `!!` at the request step throws otherwise.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CloseCase(caseId: String?) {

    val context = LocalContext.current
    // The Submit handler reads this private preferences file for owner_org, adobeId, accessToken
    // and enableAnalytics. Nothing on this screen writes to it.
    val pref = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    // Drives whether the reason list is drawn below the selector. Tapping the selector only sets
    // it to true; only picking an entry sets it back to false.
    var isExpanded by remember { mutableStateOf(false) }
    // Shows the chosen reason and also serves as the validation sentinel. Submit compares it
    // against this exact placeholder text, so both strings must stay identical.
    var caseType by remember { mutableStateOf("Select a reason") }
    var desc by remember { mutableStateOf("") }
    var value by remember { mutableStateOf(0) }
    // Starts at 1, but it is only sent after a reason has been picked, because Submit rejects the
    // placeholder. By then a click has always overwritten it.
    var reasonCode by remember { mutableStateOf(1) }
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner. Its LiveData
    // therefore survives recomposition, and other screens sharing that owner can see it.
    val casesModel: CasesViewModel = viewModel()
    // observeAsState starts as null until the LiveData has a value. Every check below uses `==
    // true`, so null counts as "not loading" and "not escalated".
    val isLoading = casesModel.isLoading.observeAsState()
    val escalate = casesModel.isCaseEscalated.observeAsState()
    // The order of this list defines the reason codes sent to the server. Its first entry maps to
    // 1, the second to 2 and the third to 3, so reordering changes what each reason means.
    val list = listOf(
        "Resolution Confirmed",
        "Issue Obsolete or No Longer Occurs",
        "Resolution Irrelevant or No Longer Requires a Resolution"
    )

    // Keyed on the escalation flag, so the effect restarts each time the value changes. When it
    // becomes true, the flag is cleared first and the screen then closes. Clearing it changes the
    // key again; the restarted effect sees false and does nothing, so the true value does not
    // linger in the ViewModel.
    LaunchedEffect(key1 = escalate.value) {
        if (escalate.value == true){
            casesModel.updateCaseEscalated(false)
            // Requires LocalContext to be a ComponentActivity itself. A wrapped context would make
            // this cast throw.
            val activity = context as ComponentActivity
            activity.onBackPressed()
        }
    }
    // Shared by both key handlers below, so Tab navigation in the text field and Shift+Tab from
    // the outer column move through the same focus order.
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight()
            .background(colorResource(R.color.feedback_color)).padding(horizontal = 5.dp, vertical = 0.dp)
            .onKeyEvent {
                // Only the key-down of Shift+Tab is consumed here, as it bubbles up from whichever
                // child has focus. Plain Tab and key-up events fall through unhandled.
                if (it.isShiftPressed && it.key == Key.Tab && it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                    focusManager.moveFocus(FocusDirection.Previous)
                    true
                } else false
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A Box stacks its children, so the card Row and the later close-button Row both start at
        // the top-left. The close button is drawn over the card's top-right corner.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = Color.Transparent,
                        shape = RoundedCornerShape(10.dp)
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Modifiers apply from the outside in. The shadow covers the whole row, the white
                // fill begins 5dp inside it, and the content sits a further 16dp inside the fill.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(20.dp),
                            ambientColor = colorResource(id = R.color.text_color),
                            spotColor = colorResource(id = R.color.light_gray)
                        )
                        .padding(5.dp)
                        .background(Color.White, RoundedCornerShape(20.dp))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = Color.Transparent,
                                shape = RoundedCornerShape(500.dp)
                            )
                            .padding(horizontal = 10.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 0.dp, vertical = 15.dp)
                                .background(color = Color.White),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "SELECT REASON",
                                color = colorResource(id = R.color.text_color),
                                fontSize = 18.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                            )
                        }

                        // The whole bordered row is the tap target, not just the chevron. A tap
                        // opens the list but never closes it.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .clickable {
                                    isExpanded = true
                                }
                                .border(
                                    1.dp,
                                    colorResource(id = R.color.light_gray),
                                    shape = RoundedCornerShape(5.dp)
                                ),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = caseType,
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                )
                                // The chevron is rotated a fixed 90 degrees and does not change
                                // when the list is open.
                                Image(
                                    painter = painterResource(R.drawable.cheveron),
                                    contentDescription = "Click to expand list",
                                    modifier = Modifier
                                        .width(15.dp)
                                        .height(15.dp)
                                        .rotate(90f)
                                )
                            }
                        }
                        // The list is laid out inline rather than as a popup. While open, it
                        // pushes the description and Submit sections further down the card.
                        if (isExpanded) {
                            Column(
                                modifier = Modifier
                                    .padding(top = 16.dp)
                                    .border(
                                        1.dp,
                                        colorResource(id = R.color.light_gray),
                                        shape = RoundedCornerShape(5.dp)
                                    )
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Entries are iterated by value. The code is then recovered with
                                // indexOf, so duplicate strings would all map to the first
                                // matching index.
                                for (i in list) {
                                    Row(
                                        modifier = Modifier
                                            .clickable {
                                                caseType = i
                                                // The code is the zero-based position plus one. For
                                                // example, tapping "Issue Obsolete or No Longer
                                                // Occurs" (index 1) gives reasonCode 2.
                                                reasonCode = list.indexOf(i) + 1
                                                isExpanded = false
                                            }
                                            .padding(horizontal = 15.dp, vertical = 16.dp)
                                            .fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = i,
                                            color = Color.Black,
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                                        )
                                        // The check mark appears only beside the entry equal to
                                        // caseType. On first opening, caseType still holds the
                                        // placeholder, so no entry is marked.
                                        if (i == caseType) {
                                            Image(
                                                painter = painterResource(R.drawable.check_icon),
                                                contentDescription = "Select $i",
                                                modifier = Modifier
                                                    .width(15.dp)
                                                    .height(15.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // END OF REASON SECTION
                        //START OF DESCRIPTION SECTION
                        Column(
                            modifier = Modifier
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 5.dp, vertical = 20.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "DESCRIPTION",
                                    color = colorResource(id = R.color.text_color),
                                    fontSize = 18.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                )
                                // Shows the current length of desc in UTF-16 characters. It is a
                                // live counter only; no maximum is enforced anywhere on this
                                // screen.
                                Text(
                                    text = desc.length.toString(),
                                    color = colorResource(id = R.color.text_color),
                                    fontSize = 18.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                                )
                            }

                            // Every edit is copied straight into desc with no trimming or length
                            // cap. The text sent on Submit is exactly what was typed.
                            TextField(
                                value = desc,
                                onValueChange = {newText ->
                                    desc = newText
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(175.dp)
                                    .fillMaxHeight()
                                    .background(Color.White, RoundedCornerShape(10.dp))
                                    .border(0.dp, Color.Gray, RoundedCornerShape(5.dp)).onPreviewKeyEvent {
                                        // Runs before the text field sees the key, so Tab moves
                                        // focus instead of being typed into this multi-line field.
                                        // Shift picks the direction. Only key-down is consumed;
                                        // the matching key-up passes on.
                                        if (it.key == Key.Tab && it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                                            focusManager.moveFocus(if (it.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                singleLine = false,
                                textStyle = TextStyle(
                                    color = Color.Black,
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Start,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                ),
                                colors = TextFieldDefaults.colors(
                                    focusedTextColor = Color.Black,
                                    disabledTextColor = Color.Black,
                                    focusedContainerColor = Color.White,
                                    unfocusedContainerColor = Color.White,
                                    cursorColor = Color.Black,
                                    errorCursorColor = Color.Red,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent
                                )
                            )
                        }
                        // END OF DESCRIPTION SECTION
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 18.dp, bottom = 20.dp)
                            .background(colorResource(id = R.color.switch_blue), RoundedCornerShape(500.dp))
                            .clip(RoundedCornerShape(500.dp))
                            .clickable {
                                // While a request is in flight, taps are dropped, so repeated
                                // presses cannot send duplicate close requests.
                                if (isLoading.value == true) return@clickable
                                // Reason is checked before description, so only one toast shows
                                // per tap even when both inputs are missing.
                                if (caseType == "Select a reason") {
                                    Toast
                                        .makeText(
                                            context,
                                            "Please select a reason",
                                            Toast.LENGTH_SHORT
                                        )
                                        .show()
                                } else if (desc.length == 0) {
                                    // Only an empty string is rejected. A description made only of
                                    // spaces or newlines passes this check.
                                    Toast.makeText(context, "Please enter description", Toast.LENGTH_SHORT)
                                        .show()
                                } else {
                                    // Analytics is off unless the stored flag is true; a missing
                                    // key defaults to false. The tracked action is logged before
                                    // the request is sent, whether or not the request later
                                    // succeeds.
                                    if (pref.getBoolean("enableAnalytics", false)) {
                                        val dataMap = HashMap<String, String>()
                                        dataMap.put("screenName", "Case Detail Page")
                                        MobileCore.trackAction("Closed Case", dataMap)
                                    }

                                    // Missing keys come back as empty strings through the ""
                                    // defaults, and they are sent that way rather than blocking
                                    // the request.
                                    val ownerOrg = pref.getString("owner_org", "")!!
                                    val adobeId = pref.getString("adobeId", "")!!
                                    // Arguments are positional: owner org, reason code,
                                    // description, the fixed action "CLOSE", the case id, the user
                                    // id and a fixed "IMS" literal.
                                    val model = CaseEscalationRequestModel(ownerOrg, reasonCode, desc, "CLOSE", caseId!!, adobeId, "IMS")
                                    val accessToken = pref.getString("accessToken", "")!!
                                    // Nothing is handled here after the call. The result reaches
                                    // this screen only through isLoading, which gates the button
                                    // and spinner, and isCaseEscalated, which triggers the effect
                                    // that closes the screen.
                                    casesModel.escalateCase(accessToken, model)
                                }

                            }
                            .padding(horizontal = 0.dp, vertical = 16.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top) {
                            Text(
                                text = "Submit",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                            )
                        }

                        // END OF SUBMIT BUTTON
                    }
                }
            }

            // Arrangement.Absolute.Right pins the button to the physical right edge, even in
            // right-to-left layouts.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Absolute.Right, verticalAlignment = Alignment.Top) {
                Row(modifier = Modifier
                    .size(40.dp)
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                    .background(Color.Red, RoundedCornerShape(500.dp))
                    .shadow(
                        elevation = 2.dp,
                        shape = RoundedCornerShape(500.dp),
                        spotColor = colorResource(id = R.color.light_gray)
                    )
                    .clickable {
                        // Leaves the screen without sending anything. The same ComponentActivity
                        // cast requirement applies as in the escalation effect.
                        val activity = context as ComponentActivity
                        activity.onBackPressed()
                    }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "X",
                        color = Color.White,
                        fontWeight = FontWeight(600)
                    )
                }
            }

            // END OF CLOSE BUTTON
        }

        // The indicator appears below the card rather than over it, so Submit stays on screen
        // while a request is in flight; its taps are ignored until then.
        if(isLoading.value == true){
            // The outer column centers its children vertically, so when this block appears the
            // card shifts upward to keep the group centered.
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Text(
                    text = "Closing the case",
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
            }
        }
    }
}
