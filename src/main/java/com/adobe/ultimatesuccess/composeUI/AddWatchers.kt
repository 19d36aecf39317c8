/*
 * Builds a screen where the user collects email addresses to be notified about a support case and
 * then submits them. Typed addresses are checked on the keyboard Done action for the limit, for
 * duplicates and for format, and accepted ones are handed to CasesViewModel, whose watchersList
 * drives the chips shown below the field. Each chip's X calls removeEmailId. The submit button
 * merges the pending list with the addresses passed in, wraps them in a Watchers built from stored
 * credentials and calls updateWatchersEmailApiCall. Progress and success banners follow the view
 * model's isRemovingWatchers and isWatchersAdded, while the error banner follows local state that
 * is cleared on every edit.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import androidx.activity.ComponentActivity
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.Watchers
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel

/**
 * caseId must be non-null by the time the submit button is tapped, because it is forced with !!
 * there. listEmailFromCaseDetails counts toward the 10-address limit and is included in the
 * submitted list, but it is never shown as chips and never checked for duplicates.
 */
@Composable
fun AddWatchers(caseId: String?, listEmailFromCaseDetails: Array<String>) {
    // Current text of the input field; remember keeps it across recompositions, and it is reset to
    // empty after an address is accepted.
    var mailIdState = remember {
        mutableStateOf("")
    }
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the pending
    // list survives recomposition of this function.
    var caseViewModel = viewModel<CasesViewModel>()
    // observeAsState without an initial value yields null until the LiveData emits; the == true
    // checks below treat null as false.
    val isWatchersAdded = caseViewModel.isWatchersAdded.observeAsState()
    val isRemovingWatchers = caseViewModel.isRemovingWatchers.observeAsState()
    // Starts as an empty array until the view model emits, which is why the !! reads of this value
    // below do not fail on first composition.
    val emailIdList = caseViewModel.watchersList.observeAsState(emptyArray())
    val context = LocalContext.current
    // The private "credentials" preferences are read only at submit time, for adobeId, owner_org,
    // accessToken and enableAnalytics.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Visibility and text of the red error banner; set by the Done checks and hidden again as soon
    // as the field text changes.
    val showErrorState = remember { mutableStateOf(false) }
    val errorTextState = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    fun isValidEmail(email: String): Boolean =
        !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    // Fills the screen and centers the card vertically. onKeyEvent sees only keys that no child
    // consumed; on Shift+Tab key-down it moves focus backward and returns true to consume the
    // event, and returns false otherwise so the key keeps propagating.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(colorResource(id = R.color.feedback_color))
            .padding(horizontal = 5.dp)
            .onKeyEvent { key ->
                if (key.isShiftPressed && key.key == Key.Tab && key.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {

                    focusManager.moveFocus(FocusDirection.Previous)
                    true
                } else {
                    false
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {


        // Box overlaps its children, so the close-button row declared after the card is drawn on
        // top of the card's top-right corner.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))

        ) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent, RoundedCornerShape(10.dp))
            ) {
                // Modifier order sets the look: the shadow is clipped to the rounded shape, the
                // 5dp padding sits outside the white background, and the 16dp padding is applied
                // inside it.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .shadow(
                            elevation = 1.dp,
                            spotColor = colorResource(id = R.color.light_gray),
                            ambientColor = colorResource(id = R.color.text_color),
                            shape = RoundedCornerShape(20.dp)
                        )
                        .padding(5.dp, 5.dp)
                        .background(
                            Color.White, RoundedCornerShape(20.dp)
                        )
                        .padding(16.dp, 16.dp)

                ) {
                    Column(
                        modifier = Modifier
                            .padding(10.dp, 10.dp)
                            .background(Color.White, RoundedCornerShape(20.dp))
                            .clip(RoundedCornerShape(10.dp))
                    ) {
                        Text(
                            text = "LIST OF PEOPLE YOU " + "WANT TO NOTIFY",
                            color = colorResource(id = R.color.color_dark_gray_2),
                            fontSize = 15.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )

                        // The limit of 10 stated here matches the size check in the field's onDone
                        // handler.
                        Text(
                            text = "Adobe Customer Support will send case updates via email to this list. You can notify up to 10 people.",
                            modifier = Modifier.padding(top = 10.dp),
                            fontSize = 12.sp, fontFamily = FontFamily(
                                Font(R.font.adobe_clean_regular)
                            )
                        )
                        // Captured separately for the field's Tab handling below.
                        val fieldFocusManager = LocalFocusManager.current
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp)
                                .padding(0.dp, 15.dp)
                        ) {
                            // Each edit hides the error banner, so a stale "Invalid Email" or
                            // "Duplicate Email" disappears once the user starts correcting the
                            // input.
                            TextField(value = mailIdState.value, onValueChange = {
                                mailIdState.value = it
                                showErrorState.value = false
                            }, modifier = Modifier
                                .fillMaxWidth()
                                .onPreviewKeyEvent { event ->
                                    if (event.key == Key.Tab &&
                                        event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN
                                    ) {
                                        // Handle tab key press (e.g., move focus to the next field)
                                        fieldFocusManager.moveFocus(
                                            if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                                        )

                                        // onPreviewKeyEvent runs before the TextField handles the
                                        // key, so returning true keeps Tab from reaching the field
                                        // and moves focus instead; Shift+Tab goes backward.
                                        true
                                    } else {
                                        false
                                    }
                                },
                                placeholder = { Text(text = "Enter email address") },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = {
                                    if (emailIdList.value!!.plus(listEmailFromCaseDetails).distinct().size >= 10) {
                                        // Checked first, before the new address is added. The
                                        // count is pending plus case-details addresses with
                                        // repeats removed; for example, 7 pending plus 4 from case
                                        // details with 1 overlap gives 10, so no more can be
                                        // added.
                                        showErrorState.value = true
                                        errorTextState.value = "Limit Reached"
                                    } else if (emailIdList.value!!.contains(mailIdState.value)) {
                                        showErrorState.value = true
                                        errorTextState.value = "Duplicate Email"
                                    } else if (isValidEmail(mailIdState.value)) {
                                        // Reached only when the limit and duplicate checks pass.
                                        // Because of this order, an invalid address typed at the
                                        // limit reports "Limit Reached" rather than "Invalid
                                        // Email". Clearing the field after the view model call
                                        // readies it for the next address.
                                        caseViewModel.updateWatchersEmailList(mailIdState.value)
                                        mailIdState.value = ""
                                    } else {
                                        // Also covers pressing Done on an empty field, since
                                        // isValidEmail rejects empty text.
                                        showErrorState.value = true
                                        errorTextState.value = "Invalid Email"
                                    }

                                }), singleLine = true, colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.White,
                                    unfocusedContainerColor = Color.White
                                )
                            )
                            Row(
                                modifier = Modifier
                                    .padding(top = 18.dp),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Column(modifier = Modifier) {

                                    // One chip per pending address, in the view model's order; the
                                    // chips recompose whenever watchersList emits a new array.
                                    for (mail in emailIdList.value!!) {
                                        Row(
                                            modifier = Modifier
                                                .padding(horizontal = 5.dp, vertical = 2.dp)
                                                .border(
                                                    width = 1.dp,
                                                    color = colorResource(id = R.color.light_gray),
                                                    shape = RoundedCornerShape(3.dp)
                                                )
                                                .background(colorResource(id = R.color.white_FAFAFA))
                                                .padding(10.dp, 5.dp),
                                            verticalAlignment = Alignment.CenterVertically

                                        ) {

                                            Text(
                                                text = mail,
                                                color = Color.Black,
                                                fontSize = 18.sp,
                                                fontFamily = FontFamily(
                                                    Font(R.font.adobe_clean_regular)
                                                ),
                                            )
                                            // Each iteration captures its own mail value, so
                                            // tapping X removes exactly that chip's address.
                                            Row(
                                                modifier = Modifier
                                                    .padding(start = 12.dp)
                                                    .clickable { caseViewModel.removeEmailId(mail) }
                                            ) {
                                                Text(
                                                    text = "X", color = Color.Black, fontSize = 16.sp,
                                                    fontFamily = FontFamily(
                                                        Font(R.font.adobe_clean_regular)
                                                    )
                                                )
                                            }

                                        }
                                    }


                                }
                            }

                            // A pill-shaped submit button that is blue and clickable only while
                            // the pending list is non-empty; with enabled = false, taps are
                            // ignored and it is drawn gray.
                            Row(
                                modifier = Modifier
                                    .padding(top = 18.dp)
                                    .fillMaxWidth()
                                    .background(
                                        if (emailIdList.value!!.isNotEmpty()) colorResource(id = R.color.switch_blue)
                                        else colorResource(id = R.color.light_gray),
                                        RoundedCornerShape(500.dp)
                                    )
                                    .clip(RoundedCornerShape(500.dp))
                                    .clickable(enabled = emailIdList.value!!.isNotEmpty()) {
                                        // Pending addresses are merged with the ones passed in
                                        // from case details and repeats are dropped. For example,
                                        // pending [a, b] plus existing [b, c] sends [a, b, c]. The
                                        // 10-address limit above counts this merged result.
                                        val emails = emailIdList.value?.plus(listEmailFromCaseDetails)?.distinct()
                                            ?.toTypedArray()
                                        // caseId!! throws if the screen was opened without a case
                                        // id. The preference reads fall back to empty strings when
                                        // a key is absent, so those !! do not fail for missing
                                        // keys. emails keeps the nullable type produced by the ?.
                                        // chain.
                                        val watchers = Watchers(
                                            caseId!!,
                                            sharedPreferences.getString("adobeId", "")!!,
                                            sharedPreferences.getString("owner_org", "")!!,
                                            "IMS",
                                            emails
                                        )
                                        // The analytics action is sent only when the stored
                                        // enableAnalytics flag is true; it defaults to false when
                                        // unset.
                                        if (sharedPreferences.getBoolean("enableAnalytics", false)) {
                                            val map = HashMap<String, String>()
                                            map["screenName"] = "Case Details Screen"
                                            MobileCore.trackAction("Add Watchers", map)
                                        }
                                        // The access token is read at tap time, so an empty string
                                        // is sent if none is stored. The outcome returns through
                                        // isRemovingWatchers and isWatchersAdded, which drive the
                                        // banners below.
                                        caseViewModel.updateWatchersEmailApiCall(
                                            sharedPreferences.getString("accessToken", "")!!,
                                            watchers
                                        )
                                    }
                                    .padding(vertical = 16.dp),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = "Add Watchers",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                                )
                            }
                        }
                    }
                }
            }

            // The close button sits over the card's top-right corner. It casts the composition's
            // context to ComponentActivity and asks it to handle back, so it relies on the screen
            // being hosted directly by such an activity.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Absolute.Right
            ) {
                Row(
                    modifier = Modifier
                        .width(40.dp)
                        .height(40.dp)
                        .padding(end = 0.dp)
                        .background(Color.Red, RoundedCornerShape(500.dp))
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(500.dp),
                            spotColor = colorResource(id = R.color.light_gray)
                        )
                        .clickable { (context as ComponentActivity).onBackPressed() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "X", color = Color.White, fontWeight = FontWeight(600))
                }
            }
        }

        // Shown below the card while the view model's isRemovingWatchers flag is true, even though
        // the label reads "Adding Watchers".
        if (isRemovingWatchers.value == true) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text(
                    text = "Adding Watchers",
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
            }
        }

        // Success banner shown when isWatchersAdded is true; its OK button leaves the screen the
        // same way as the close button.
        if (isWatchersAdded.value == true) {
            Row(
                modifier = Modifier
                    .padding(16.dp, 50.dp)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_green), RoundedCornerShape(5.dp))
                    .padding(16.dp, 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Successfully added watchers",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
                Row(
                    modifier = Modifier
                        .border(1.dp, Color.White, RoundedCornerShape(500.dp))
                        .clickable { (context as ComponentActivity).onBackPressed() }
                        .padding(8.dp, 4.dp)
                        .clip(RoundedCornerShape(500.dp))
                ) {
                    Text(
                        text = "OK",
                        color = Color.White,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                }
            }
        }

        // Shows whichever message the last failed Done check stored in errorTextState; it can
        // appear together with the success banner, since the two are driven by separate states.
        if (showErrorState.value) {
            Row(
                modifier = Modifier
                    .padding(16.dp, 50.dp)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_red_error), RoundedCornerShape(5.dp))
                    .padding(16.dp, 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = errorTextState.value,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
            }
        }

    }

}
