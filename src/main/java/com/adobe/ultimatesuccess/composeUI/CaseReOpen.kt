/*
 * Shows a form for reopening a support case, where the user picks one of three fixed reasons,
 * types a description and taps Submit. Submit checks both inputs, may log an analytics action, and
 * builds a CaseEscalationRequestModel of type REOPEN from caseId and values stored in the
 * "credentials" shared preferences. It then hands that model to CasesViewModel.escalateCase. The
 * screen reads the outcome only through the view model's isLoading and isCaseEscalated LiveData.
 * When isCaseEscalated turns true, an effect clears the flag and closes the screen with a back
 * press, and the red X button closes it the same way without submitting.
 */
package com.adobe.ultimatesuccess.composeUI

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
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

@Composable
fun CaseReOpen(caseId: String?){
    // Only a tap on the selector row sets this to true, and only picking a list entry sets it back
    // to false, so tapping the selector again does not close the list.
    var expanded by remember { mutableStateOf(false) }
    // The starting text doubles as a sentinel: the Submit handler compares against this exact
    // string to tell that no reason was chosen, so the two literals must stay identical.
    var selectedCaseType by remember { mutableStateOf("Select a reason") }
    // The order of this list fixes the numeric reason code sent to the server, because the code is
    // the position plus one: "Resolution did not solve issue" is 1 and "Issue has reoccured" is 3.
    val caseType = listOf("Resolution did not solve issue", "Resolution partially solved issue", "Issue has reoccured")
    var descriptionText by remember { mutableStateOf("") }
    // The initial 1 is never sent by itself, because Submit refuses to proceed until a list entry
    // is picked, and picking one overwrites this value.
    var reasonCode by remember { mutableStateOf(1) }
    // viewModel() returns the CasesViewModel held by the current ViewModelStoreOwner, so the same
    // instance survives recomposition and configuration changes.
    val viewModel: CasesViewModel = viewModel()
    // observeAsState yields null until the LiveData emits, and every check below uses == true, so
    // null counts as not loading.
    val isLoading = viewModel.isLoading.observeAsState()
    val isCaseEscalated = viewModel.isCaseEscalated.observeAsState()
    val context = LocalContext.current
    // The same "credentials" file supplies owner_org, adobeId, accessToken and enableAnalytics
    // below.
    val credentialSP = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // The effect is keyed on the observed value, so it reruns each time isCaseEscalated changes.
    // Setting the flag back to false first means the rerun that follows does nothing, instead of
    // navigating back again. The cast requires the hosting context to be a ComponentActivity.
    LaunchedEffect(isCaseEscalated.value) {
        if(isCaseEscalated.value == true){
            viewModel.updateCaseEscalated(false)
            (context as ComponentActivity).onBackPressed()
        }
    }
    // Both key handlers below use this manager to move focus between focusable elements.
    val focusManager = LocalFocusManager.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(colorResource(id = R.color.feedback_color)).padding(horizontal = 5.dp)
            // Shift+Tab moves focus back to the previous field
            .onKeyEvent { event ->
                if (event.isShiftPressed && event.key == Key.Tab && event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                    // Returning true consumes the key event; the false branch lets it continue to
                    // other handlers. This handler only receives events that the focused child did
                    // not consume first.
                    focusManager.moveFocus(FocusDirection.Previous)
                    true
                } else {
                    false
                }
            }
        ,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // The card and the close-button Row are both children of this Box, so the close button is
        // laid out in the same area and drawn on top of the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 20.dp,
                    shape = RoundedCornerShape(20.dp),
                    ambientColor = colorResource(id = R.color.text_color),
                    spotColor = colorResource(id = R.color.light_gray)
                )
                .clip(RoundedCornerShape(20.dp))

        ){
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(color = Color.Transparent, shape = RoundedCornerShape(10.dp))) {
                // Modifier order matters here: the first padding insets the white rounded
                // background by 5dp, and the second padding adds 16dp of space inside it.
                Row(modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .padding(horizontal = 5.dp, vertical = 5.dp)
                    .background(color = Color.White, shape = RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 16.dp)){
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(color = Color.Transparent, shape = RoundedCornerShape(500.dp))
                            .padding(horizontal = 10.dp)
                            .clip(RoundedCornerShape(10.dp))
                    ) {
                        // Header row for the reason picker.
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 15.dp)
                            .background(color = Color.White)){
                            Text(
                                text = "SELECT REASON",
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                fontSize = 18.sp,
                                color = colorResource(id = R.color.text_color)
                            )
                        }
                        // The whole bordered row is the tap target for opening the reason list,
                        // not just the chevron.
                        Row (
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .clickable { expanded = true }
                                .border(width = 1.dp, color = colorResource(id = R.color.light_gray), shape = RoundedCornerShape(5.dp)),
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
                                    fontSize = 16.sp,
                                    color = Color.Black
                                )
                                // The chevron image is rotated 90 degrees to point at the list
                                // that opens below.
                                Image(
                                    painter = painterResource(id = R.drawable.cheveron),
                                    contentDescription = "Click to expand list",
                                    modifier = Modifier
                                        .width(15.dp)
                                        .height(15.dp)
                                        .rotate(90f)
                                )
                            }
                        }
                        if(expanded){
                            // The list box has a fixed height of 160dp and scrolls vertically, so
                            // longer reason lists stay within that height.
                            Column(Modifier
                                .padding(top = 16.dp)
                                .border(width = 1.dp, color = colorResource(id = R.color.light_gray), shape = RoundedCornerShape(5.dp))
                                .height(160.dp)
                                .verticalScroll(rememberScrollState())
                            ){
                                caseType.forEach { title ->
                                    Row(
                                        modifier = Modifier
                                            .clickable {
                                                selectedCaseType = title
                                                // indexOf returns the first matching position.
                                                // Because the three titles differ, this equals the
                                                // tapped row's index, so picking "Resolution
                                                // partially solved issue" at index 1 stores
                                                // reasonCode 2.
                                                reasonCode = caseType.indexOf(title) + 1
                                                expanded = false
                                            }
                                            .padding(horizontal = 15.dp, vertical = 16.dp)
                                            .fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = title,
                                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                            fontSize = 16.sp,
                                            color = Color.Black
                                        )
                                        // The check mark appears only beside the current choice.
                                        // The sentinel text matches no entry, so no row is marked
                                        // before the first pick.
                                        if (title == selectedCaseType) {
                                            Image(
                                                painter = painterResource(id = R.drawable.check_icon),
                                                contentDescription = "Select $title",
                                                modifier = Modifier
                                                    .width(15.dp)
                                                    .height(15.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        Column(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(horizontal = 5.dp, vertical = 20.dp).fillMaxWidth(), horizontalArrangement =  Arrangement.SpaceBetween) {
                                Text(
                                    text = "DESCRIPTION",
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                    fontSize = 18.sp,
                                    color = colorResource(id = R.color.text_color)
                                )
                                // A live character count of the description; nothing here limits
                                // the length.
                                Text(
                                    text = "${descriptionText.length}",
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                    fontSize = 18.sp,
                                    color = colorResource(id = R.color.text_color)
                                )
                            }


                            // The description has no length cap, and its text is sent unchanged as
                            // reasonSummary.
                            TextField(
                                value = descriptionText,
                                onValueChange = {
                                    descriptionText = it
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(175.dp)
                                    .fillMaxHeight()
                                    .background(color = Color.White, shape = RoundedCornerShape(10.dp))
                                    .border(0.dp, Color.Gray, RoundedCornerShape(5.dp))
                                    // Tab moves focus on instead of being typed into the field
                                    .onPreviewKeyEvent { it ->
                                        if (it.key == Key.Tab && it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                                            // The preview handler runs before the TextField
                                            // processes the key, so Tab never inserts a tab
                                            // character. Shift+Tab moves focus backward and plain
                                            // Tab moves it forward. Acting only on ACTION_DOWN
                                            // keeps the matching key-up from moving focus a second
                                            // time.
                                            focusManager.moveFocus(if (it.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                                            true
                                        } else {
                                            false
                                        }
                                    }
                                ,
                                textStyle = TextStyle(
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                    fontSize = 15.sp,
                                    color = Color.Black,
                                    textAlign = TextAlign.Start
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

                        // The spinner and its label appear only while the view model reports that
                        // a request is in flight.
                        if(isLoading.value == true) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    text = "Reopening Case",
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                                    fontSize = 17.sp,
                                    color = Color.Black
                                )
                            }
                        }

                        Row(
                            modifier = Modifier
                                .padding(top = 18.dp, bottom = 20.dp)
                                .fillMaxWidth()
                                .background(color = colorResource(id = R.color.switch_blue), shape = RoundedCornerShape(500.dp))
                                .clip(RoundedCornerShape(500.dp))
                                .clickable {
                                    // Taps are ignored while loading, which stops a second
                                    // escalateCase call from starting before the first one
                                    // finishes.
                                    if (isLoading.value == true) return@clickable
                                    // Validation runs in order, so each tap shows at most one
                                    // toast: a missing reason is reported before an empty
                                    // description.
                                    if(selectedCaseType == "Select a reason") {
                                        Toast.makeText(context, "Please select a reason", Toast.LENGTH_SHORT).show()
                                    }
                                    else if(descriptionText.isEmpty()) {
                                        // isEmpty rejects only a zero-length description; a
                                        // description made only of spaces still passes.
                                        Toast.makeText(context, "Please enter description", Toast.LENGTH_SHORT).show()
                                    }
                                    else {
                                        // Analytics tracking runs only when the stored
                                        // enableAnalytics flag is true; a missing key falls back
                                        // to false, so nothing is tracked.
                                        if (credentialSP.getBoolean("enableAnalytics", false)){
                                            // trackAction takes a map of string context data; here
                                            // the map carries only the screen name.
                                            val data = HashMap<String, String>()
                                            data["screenName"] = "Case Detail Page"
                                            MobileCore.trackAction("Reopen Case", data)
                                        }
                                        // A missing owner_org reads as the empty-string default,
                                        // so this value is never null for an absent key.
                                        val owner = credentialSP.getString("owner_org", "")!!
                                        // The request combines the chosen reasonCode and the typed
                                        // description with fixed values for type and orgSource,
                                        // plus the owner and adobeId read from preferences.
                                        val createRequest = CaseEscalationRequestModel(
                                            orgId = owner,
                                            reasonCode = reasonCode,
                                            reasonSummary = descriptionText,
                                            type = "REOPEN",
                                            caseId = caseId!!,
                                            contactRengaId = credentialSP.getString("adobeId", "")!!,
                                            orgSource = "IMS"
                                        )
                                        // The result arrives through isLoading and
                                        // isCaseEscalated, observed above. Taps while isLoading
                                        // is true are ignored at the top of this handler.
                                        viewModel.escalateCase(credentialSP.getString("accessToken", "")!!, createRequest)
                                    }
                                }
                                .padding(vertical = 16.dp),
                            horizontalArrangement = Arrangement.Center,
                        ){
                            Text(
                                text = "Submit",
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                fontSize = 20.sp,
                                color = Color.White
                            )
                        }
                    }
                }
            }

            // Close button drawn over the top right corner of the card
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Absolute.Right
            ) {
                // A 40dp circular red button. Tapping it triggers the activity's back handling
                // directly, so the screen closes without validating or submitting anything.
                Row(
                    modifier = Modifier
                        .width(40.dp)
                        .height(40.dp)
                        .padding(end = 0.dp)
                        .background(color = Color.Red, shape = RoundedCornerShape(500.dp))
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(500.dp),
                            spotColor = colorResource(id = R.color.light_gray)
                        )
                        .clickable {
                            (context as Activity).onBackPressed()
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // FontWeight(600) gives a semi-bold X.
                    Text(
                        text = "X",
                        fontWeight = FontWeight(600),
                        color = Color.White
                    )
                }
            }
        }
    }
}
