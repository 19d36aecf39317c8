/*
 * Shows a form for escalating a case: the user picks a reason from an inline list, types a
 * description and taps Submit, and the result is handed to CasesViewModel.escalateCase. The picked
 * reason becomes a 1-based reasonCode. The Submit handler checks the input, may log an analytics
 * action, then builds a CaseEscalationRequestModel from the form plus values read from the
 * "credentials" shared preferences. The screen learns the outcome only through two LiveData
 * streams it observes. isLoading shows a spinner and blocks repeat taps, and isCaseEscalated
 * turning true closes the screen. Tab and Shift+Tab key handling moves focus between fields.
 */
package com.adobe.ultimatesuccess.composeUI

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
 * caseId may be null when the composable is called, but it must be non-null by the time Submit
 * passes validation, because the request unwraps it with !!.
 */
@Composable
fun EscalateToManagement(caseId: String?) {
    val context= LocalContext.current
    // The preferences are read only when Submit is tapped, for the analytics flag, the owner_org,
    // the adobeId and the accessToken.
    val mpref=context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    var expanded by remember { mutableStateOf(false) }   // To track whether the dropdown is open
    // The string "Select a reason" is both the shown placeholder and the marker the Submit handler
    // compares against to detect that no reason was picked, so changing it here means changing
    // that check as well.
    var selectedCaseType by remember { mutableStateOf("Select a reason") }
    var descriptionText by remember { mutableStateOf("") }
    var selectedReasonIndex by remember { mutableStateOf(0) }
    // This holds the 1-based position of the picked entry in reasonList. The starting value of 1
    // is never sent, because Submit refuses to run until a reason has been picked.
    var reasonCode: Int by remember{ mutableStateOf(1) }
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model survives recompositions of this screen.
    val vieModel:CasesViewModel= viewModel()
    // observeAsState yields null until the LiveData first emits, which is why both observed values
    // are compared with == true rather than used as plain Booleans.
    val isCaseEscalated by vieModel.isCaseEscalated.observeAsState()
    val isLoading by vieModel.isLoading.observeAsState()
    // The order of this list defines the submitted codes, so inserting or reordering entries
    // changes which number goes to the server for an existing label.
    val reasonList = listOf(
        "Change in Issue Urgency",
        "Time to Resolution",
        "Awaiting Callback/Update",
        "Resolution did not meet expectations",
        "Agent Communication Skills",
        "Agent Technical Knowledge"
    )
    // The effect is keyed on isCaseEscalated, so it runs again each time the value changes. On
    // success it clears the loader before leaving, and the cast requires this screen to be hosted
    // in a ComponentActivity.
    LaunchedEffect(isCaseEscalated) {
        if (isCaseEscalated == true) {
            vieModel.updateLoaderState(false)
            (context as ComponentActivity).onBackPressed()
        }
    }
    // The same focus manager serves both the column-level Shift+Tab handler and the text field's
    // Tab handler.
    val focusManager = LocalFocusManager.current
    // onKeyEvent on the outer column only sees key events that no focused child consumed, so it
    // catches Shift+Tab anywhere outside the description field.
    Column (verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(colorResource(id = R.color.feedback_color))
            .padding(horizontal = 5.dp).onKeyEvent { keyEvent ->
                return@onKeyEvent if (keyEvent.isShiftPressed && keyEvent.key == Key.Tab && keyEvent.type == KeyEventType.KeyDown) {
                    focusManager.moveFocus(FocusDirection.Previous)
                    true// The event has been handled.
                } else {
                    false// The event has not been handled. Pass it along.
                }
            }){
        // The Box stacks its children from the top start corner, so the close-button row declared
        // later is drawn over the card's top edge.
        Box(modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp)), contentAlignment = Alignment.TopStart){
            Row (modifier = Modifier.fillMaxWidth().background(Color.Transparent,
                RoundedCornerShape(10.dp))){
                // Modifier order sets the look here: the shadow is drawn first, then 5dp of
                // padding sits outside the white rounded background, and then 16dp of inner
                // padding sits inside it.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .shadow(
                            elevation = 1.dp, shape = RoundedCornerShape(20.dp),
                            ambientColor = colorResource(id = R.color.text_color), spotColor = colorResource(
                                id = R.color.light_gray
                            )
                        )
                        .padding(horizontal = 5.dp, vertical = 5.dp)
                        .background(Color.White, RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 16.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Transparent, RoundedCornerShape(500.dp))
                            .padding(horizontal = 10.dp)
                            .clip(RoundedCornerShape(10.dp))
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 15.dp)
                                .background(Color.White)
                        ) {
                            Text(
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                text = "SELECT REASON",
                                color = colorResource(id = R.color.text_color),
                                fontSize = 18.sp
                            )
                        }

                        // Dropdown (ComboBox)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .let {
                                    // Tapping anywhere on the combo row only sets expanded to
                                    // true, so tapping it again while open does not close the
                                    // list; the list closes only when an item is picked.
                                    it.clickable {
                                        expanded = true
                                    }.border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp))
                                }
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = selectedCaseType,
                                    modifier = Modifier,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                    color = Color.Black,
                                    fontSize = 16.sp
                                )
                                // The chevron is always rotated 90 degrees and does not flip with
                                // expanded.
                                Image(painter = painterResource(id = R.drawable.cheveron),
                                    contentDescription ="Click to expand list" , modifier =  Modifier
                                        .width(15.dp)
                                        .height(15.dp)
                                        .rotate(90f))
                            }

                        }

                        // Dropdown items
                        if (expanded) {
                            // The list is laid out inline and pushes the content below it down
                            // rather than appearing as a popup. Its fixed 200dp height with a
                            // vertical scroll keeps all six entries reachable.
                            Column(
                                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                                modifier = Modifier
                                    .padding(top = 16.dp)
                                    .border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp))
                                    .height(200.dp)
                                    .verticalScroll(rememberScrollState())
                            ) {
                                reasonList.forEach { item ->
                                    Row(modifier = Modifier
                                        .clickable {
                                            selectedCaseType = item
                                            // indexOf finds the right entry only because every
                                            // label is unique. For example, "Awaiting
                                            // Callback/Update" sits at index 2, which gives
                                            // reasonCode 3.
                                            reasonCode = reasonList.indexOf(item) + 1
                                            expanded = false
                                        }
                                        .padding(horizontal = 15.dp, vertical = 16.dp)
                                        .fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            text = item,
                                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                            color = Color.Black,
                                            fontSize = 16.sp
                                        )
                                        // The check mark compares labels, so while the placeholder
                                        // is shown no entry is marked.
                                        if(selectedCaseType==item){
                                            Image(painter = painterResource(id = R.drawable.check_icon),
                                                contentDescription ="Select $item" , modifier =  Modifier
                                                    .width(15.dp)
                                                    .height(15.dp))
                                        }
                                    }

                                }
                            }
                        }
                        Column( verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                .fillMaxWidth()){
                            Row(modifier = Modifier
                                .padding(horizontal = 5.dp, vertical = 20.dp)
                                .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top){
                                Text(text = "DESCRIPTION",
                                    color = colorResource(id = R.color.text_color), fontSize = 18.sp
                                    , fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),)
                                // The counter shows the current character count only; no maximum
                                // length is enforced on the field.
                                Text(text = "${descriptionText.length}",
                                    color = colorResource(id = R.color.text_color), fontSize = 18.sp
                                    , fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),)
                            }

                            // Because height(175.dp) comes before fillMaxHeight, the field fills
                            // only that 175dp constraint and stays 175dp tall.
                            TextField(
                                value = descriptionText,
                                onValueChange = {
                                    descriptionText=it
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(175.dp)
                                    .fillMaxHeight()
                                    .background(Color.White, RoundedCornerShape(10.dp))
                                    .border(
                                        0.dp, Color.Gray,
                                        RoundedCornerShape(5.dp)
                                    ).onPreviewKeyEvent {
                                        // onPreviewKeyEvent sees the key before the TextField
                                        // does, so Tab moves focus instead of being typed into the
                                        // description. Returning true consumes it, so the outer
                                        // column's Shift+Tab handler never receives it from here.
                                        if (it.key == Key.Tab && it.type == KeyEventType.KeyDown) {
                                            focusManager.moveFocus(if (it.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                                            return@onPreviewKeyEvent true
                                        }
                                        else return@onPreviewKeyEvent false
                                    },
                                colors = TextFieldDefaults.colors(
                                    focusedIndicatorColor = Color.Transparent,
                                    disabledTextColor = Color.Black,
                                    unfocusedIndicatorColor = Color.Transparent,
                                    focusedTextColor =  Color.Black,
                                    unfocusedContainerColor = Color.White,
                                    focusedContainerColor = Color.White,
                                    cursorColor = Color.Black,
                                    errorCursorColor = Color.Red),
                                textStyle =  TextStyle(color = Color.Black, fontSize = 15.sp, textAlign = TextAlign.Start
                                    ,fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),)

                            )
                        }
                        // A null isLoading, before the first emission, counts as not loading, so
                        // no spinner is shown.
                        if(isLoading==true){
                            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 20.dp)

                            ) {
                                CircularProgressIndicator()
                                Text(text = "Escalating to management", color = Color.Black, fontSize = 17.sp
                                    , fontFamily = FontFamily(Font(R.font.adobe_clean_regular)), )
                            }

                        }
                        Row(modifier = Modifier.padding(top = 18.dp, bottom = 20.dp).fillMaxWidth().background(
                            colorResource(
                                id = R.color.switch_blue
                            ), RoundedCornerShape(500.dp))
                            .clip(
                                RoundedCornerShape(500.dp)
                            ).clickable {
                                // While a request is in flight, further taps are ignored, which
                                // prevents duplicate escalation calls.
                                if (isLoading == true) return@clickable
                                // The checks run in order, reason first and then description, so
                                // only the first failing check produces a toast.
                                if(selectedCaseType=="Select a reason" ){
                                    Toast.makeText(context, "Please select a reason", Toast.LENGTH_SHORT).show()
                                }
                                else if(descriptionText.length==0){
                                    // Only the length is checked, so a description made only of
                                    // spaces passes this test.
                                    Toast.makeText(context, "Please enter description", Toast.LENGTH_SHORT).show()
                                }
                                else {
                                    // A missing enableAnalytics key defaults to false, so no
                                    // action is tracked unless the flag was stored as true.
                                    if (mpref.getBoolean("enableAnalytics", false)) {
                                        val data: HashMap<String, String> = HashMap()
                                        data["screenName"] = "Case Detail Page"
                                        MobileCore.trackAction("Add Escalation", data)
                                    }
                                    // Because the default passed to getString is a non-null empty
                                    // string, a missing key yields "" here rather than tripping
                                    // the !!.
                                    val orgId = mpref.getString("owner_org", "")!!
                                    // The arguments are positional: organisation, reason code,
                                    // description text, the constant "ESCALATE", the case id, the
                                    // adobeId and the constant "IMS". Their order must match the
                                    // model's constructor.
                                    val modeldata = CaseEscalationRequestModel(
                                        orgId,
                                        reasonCode,
                                        descriptionText,
                                        "ESCALATE",
                                        caseId!!,
                                        mpref.getString("adobeId", "")!!,
                                        "IMS"
                                    )
                                    // The access token is passed beside the request model rather
                                    // than inside it.
                                    val accessToken = mpref.getString("accessToken", "")!!
                                    // The call's return value is not read; the screen reacts only
                                    // through the isLoading and isCaseEscalated values observed
                                    // above.
                                    vieModel.escalateCase(accessToken, modeldata)
                                }
                            }.padding(vertical = 16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top


                        ) {
                            Text(text = "Submit",
                                color = Color.White, fontSize = 20.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold), ))
                        }
                    }
                }
            }
            // Arrangement.Absolute.Right pins the close button to the right edge whatever the
            // layout direction is. Because of the Box, the button overlaps the card's top-right
            // corner.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Absolute.Right, verticalAlignment = Alignment.Top){
                // Tapping this button leaves the screen without submitting anything and without
                // touching the view model's loader state. It relies on the context being an
                // Activity.
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(end = 0.dp)
                    .background(Color.Red, RoundedCornerShape(500.dp))
                    .shadow(
                        elevation = 2.dp, shape = RoundedCornerShape(500.dp),
                        spotColor = colorResource(id = R.color.light_gray)
                    )
                    .clickable {
                        (context as Activity).onBackPressed()
                    }){
                    // A 600 weight gives the "X" a semi-bold look on the red circle.
                    Text(text = "X",
                        color = Color.White, fontWeight = FontWeight(600))
                }
            }
        }

    }




}
