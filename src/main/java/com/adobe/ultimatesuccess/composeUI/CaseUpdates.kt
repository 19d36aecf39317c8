/*
 * Builds a case's conversation screen: a comment box with Submit and Add Attachment controls when
 * case.status is not 1, then the case's customer notes, then an END divider. CaseUpdates reads
 * credentials from the "credentials" shared preferences and asks CasesViewModel for the notes when
 * it first composes. It asks again each time caseUpdated becomes 200, and draws every note through
 * CustomerNotesItem. Submit passes the typed text to the caller's updateCustomerNotes callback,
 * after asking CaseCreationViewModel to convert any picked image URIs for the case. Images chosen
 * in the system picker are held in CaseCreationViewModel's imageUriList, which also feeds the
 * selected-count label.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.CaseDetails
import com.adobe.ultimatesuccess.model.CustomerNotes
import com.adobe.ultimatesuccess.utils.Constant
import com.adobe.ultimatesuccess.viewmodel.CaseCreationViewModel
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel

/**
 * The caller's callback receives the comment text on Submit; this composable does not send the
 * comment itself. It only shows a spinner and reacts later to CasesViewModel.caseUpdated. Comment
 * text and the loading flag are held with remember, so they survive recomposition but reset when
 * the screen leaves the composition.
 */
@Composable
fun CaseUpdates(case: CaseDetails, updateCustomerNotes: (to: String) -> Unit) {

    // Text typed into the comment box. It is cleared only in the caseUpdated effect when the value
    // is 200, so the text stays in place until that happens.
    var commentText by remember {
        mutableStateOf("")
    }

    val context = LocalContext.current
    // viewModel() without a key returns the instance scoped to the nearest ViewModelStoreOwner, so
    // anything else under the same owner sees the same CasesViewModel and its LiveData.
    val model = viewModel<CasesViewModel>()
    val errorOnCustomerNotes = model.errorCodeOnCustomerNotes.observeAsState()
    // observeAsState turns each LiveData into Compose State, so a new value from the model
    // recomposes this function. customerNotes is null until its LiveData has emitted, and the
    // notes list below handles that case in its ?: run branch.
    val customerNotes = model.customerNotes.observeAsState()
    val caseUpdated = model.caseUpdated.observeAsState()

    // Supplies the access token, owner_org, adobeId, the stored names and the analytics flag read
    // across this screen. Each read passes a default that is used when the key is absent.
    val sharedPreferences =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    var isUpdateClicked by remember {
        mutableStateOf(false)
    }

    // Controls the Adding Comment spinner. Submit sets it, and only the caseUpdated effect clears
    // it.
    var isLoading by remember {
        mutableStateOf(false)
    }

    // Keyed on Unit, so it runs once when CaseUpdates enters the composition and is not restarted
    // by recomposition. It loads the notes for case.caseId using the stored accessToken, owner_org
    // and adobeId.
    LaunchedEffect(
        key1 = Unit,
        block = {
            model.getCustomerNotes(
                sharedPreferences?.getString("accessToken", "")!!,
                sharedPreferences.getString("owner_org", "")!!,
                sharedPreferences.getString("adobeId", "")!!,
                case.caseId
            )
        })

    // Restarts whenever the observed caseUpdated value changes. On 200 it stops the spinner,
    // empties the box, reloads the notes and then resets the model's value. Any other value,
    // including null before the first emission, leaves the effect idle.
    LaunchedEffect(key1 = caseUpdated.value) {
        if (caseUpdated.value == 200) {
            isLoading = false
            commentText = ""
            model.getCustomerNotes(
                sharedPreferences?.getString("accessToken", "")!!,
                sharedPreferences.getString("owner_org", "")!!,
                sharedPreferences.getString("adobeId", "")!!,
                case.caseId
            )
            // LaunchedEffect restarts only when its key differs from the previous key. Two 200s in
            // a row would therefore not trigger a second refresh. Resetting between updates lets
            // the next 200 count as a change, provided the reset moves the value off 200.
            model.resetCaseUpdatedObj()
        }
    }

    // Both key handlers below use this manager to move focus between focusable elements on the
    // screen.
    val manager = LocalFocusManager.current

    // The page scrolls, so the whole conversation can be read.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(0.dp, 20.dp, 0.dp, 0.dp)
            .onKeyEvent {
                // Shift+Tab on key-down moves focus back and consumes the event. Other keys return
                // false and keep propagating. onKeyEvent sees events bubbling up from the focused
                // child, so while the comment field has focus, its own preview handler has already
                // consumed Tab.
                if (it.isShiftPressed && it.key == Key.Tab && it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                    manager.moveFocus(FocusDirection.Previous)
                    true
                } else {
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The heading, comment box, button row and divider below all depend on case.status not
        // being 1. With status 1 the screen shows only the selected-count label, the notes and
        // END.
        if (case.status != 1) {
            Text(
                text = "ADD A COMMENT",
                fontSize = 18.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )

            // Fixed at 175dp. The later fillMaxHeight cannot enlarge it because height has already
            // pinned both minimum and maximum to 175dp. The indicator colors are transparent, so
            // only the gray border frames the field.
            TextField(
                value = commentText,
                onValueChange = { commentText = it },
                modifier = Modifier
                    .padding(0.dp, 20.dp, 0.dp, 0.dp)
                    .fillMaxWidth()
                    .height(175.dp)
                    .fillMaxHeight()
                    .background(Color.White)
                    .border(0.dp, Color.Gray)
                    .onPreviewKeyEvent {
                        // Tab is handled on key-down only, so it moves focus once rather than
                        // again on key-up, back with Shift. Returning true consumes the key so no
                        // tab character is typed into the comment.
                        if (it.key == Key.Tab && it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                            manager.moveFocus(if (it.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                            true
                        } else {
                            false
                        }
                    },
                textStyle = TextStyle(
                    color = Color.Black,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Start,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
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

        // Fetched from the same ViewModelStoreOwner, so picked images are shared with anything
        // else using this CaseCreationViewModel.
        val caseViewModel = viewModel<CaseCreationViewModel>()
        // The initial value is an empty array, so the size checks below see 0 before the LiveData
        // first emits.
        val imageUriList = caseViewModel.imageUriList.observeAsState(arrayOf<Uri>())

        // define the image picker launcher
        val imagePickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetMultipleContents()
        ) { uris ->
            if (uris != null) {
                // An empty result, such as a dismissed picker, keeps the previous selection. A
                // non-empty pick replaces the whole list rather than adding to it: picking 2
                // images after 3 leaves 2.
                if (uris.isNotEmpty()) {
                    caseViewModel.clearImageUriList()
                    for (uri in uris) {
                        caseViewModel.updateImageUriList(uri)
                    }
                }
            }
        }

        // Both buttons share one Row, so Add Attachment sits to the right of Submit.
        if (case.status != 1) {
            Row {
                // The background is drawn with the rounded shape before clip and clickable, so the
                // pill color and the ripple follow the same outline. The padding after clickable
                // sits inside the tappable area, which enlarges the target around the label.
                Row(
                    modifier = Modifier
                        .padding(0.dp, 18.dp, 0.dp, 0.dp)
                        .background(colorResource(id = R.color.switch_blue), RoundedCornerShape(150.dp))
                        .clip(RoundedCornerShape(500.dp))
                        .clickable {
                            // An empty comment is rejected with a Toast and nothing else happens.
                            // A comment made only of spaces is not empty, so it passes this check.
                            if (commentText.isEmpty()) {
                                Toast
                                    .makeText(
                                        context, "Please enter comment", Toast.LENGTH_SHORT
                                    )
                                    .show()
                            } else {
                                // The loading flag set on the next line is what shows the Adding
                                // Comment row below during the update.
                                isUpdateClicked = true
                                isLoading = true

                                // The tracking call runs only when enableAnalytics was stored as
                                // true. A missing key counts as false.
                                val isAnalyticsEnabled = sharedPreferences.getBoolean("enableAnalytics", false)
                                if (isAnalyticsEnabled) {
                                    MobileCore.trackAction(
                                        "Update Case",
                                        hashMapOf("screenName" to "Case Detail Page")
                                    )
                                }

                                // Attachment conversion is started from the same click, before the
                                // callback. With no picked images, only the comment text is passed
                                // on.
                                if (imageUriList.value?.size!! > 0) {
                                    caseViewModel.convertAttachmentUritoFiles(context, case.caseId, true)
                                }
                                // The caller performs the update. Completion is observed through
                                // caseUpdated in the effect above, not through a return value.
                                updateCustomerNotes(commentText)

                            }
                        }
                        .padding(20.dp, 10.dp)
                ) {

                    Text(
                        text = "Submit",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                }

                // Opens the system picker for any image MIME type. The picked URIs arrive later in
                // the launcher callback above, so the tracking call here runs right after launch,
                // before anything is chosen.
                Row(
                    modifier = Modifier
                        .padding(20.dp, 18.dp, 0.dp, 0.dp)
                        .border(1.dp, Color.Black, RoundedCornerShape(500.dp))
                        .clip(RoundedCornerShape(500.dp))
                        .clickable {
                            imagePickerLauncher.launch("image/*")
                            val isAnalyticsEnabled = sharedPreferences.getBoolean("enableAnalytics", false)
                            if (isAnalyticsEnabled) {
                                MobileCore.trackAction(
                                    "Update Case",
                                    hashMapOf("screenName" to "Case Detail Page")
                                )
                            }
                        }
                        .padding(20.dp, 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {

                    Image(
                        painter = painterResource(id = R.drawable.attachment),
                        contentDescription = "Attach your files",
                        modifier = Modifier
                            .width(18.dp)
                            .height(18.dp)
                    )
                    Text(
                        text = "Add Attachment",
                        modifier = Modifier.padding(14.dp, 0.dp, 0.dp, 0.dp),
                        color = colorResource(id = R.color.color_light_black),
                        fontSize = 18.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                }
            }

        }

        // Shown whatever the case status is, as long as at least one image is held. With 3 picks
        // the label reads "Selected Document: 3".
        if (imageUriList.value?.size!! > 0) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "Selected Document: ${imageUriList.value?.size}",
                    modifier = Modifier.padding(0.dp, 13.dp, 0.dp, 0.dp),
                    color = colorResource(id = R.color.color_light_black),
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
            }

        }

        // Stays visible until the caseUpdated effect sees 200 and clears the flag.
        if (isLoading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp, 50.dp, 0.dp, 0.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Text(text = "Adding Comment")
                }
            }
        }

        // The divider between the comment controls and the notes appears only when the controls
        // do.
        if (case.status != 1) {
            Spacer(
                Modifier
                    .padding(vertical = 25.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(id = R.color.light_gray))
            )
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Three outcomes are possible. When notes are present, each gets one card in list
            // order. An empty list shows No Conversation, and so does a value not yet loaded
            // (null).
            customerNotes.value?.let {

                for ((indx, comment) in it.customerNotes.withIndex()) {

                    // The loop index sets the card's color by parity: the first card (0) uses
                    // color_yellow, the second (1) minor_issue_color, the third yellow again.
                    CustomerNotesItem(customerNotes = comment, indx)

                }

                if (it.customerNotes.isEmpty()) {

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(0.dp, 15.dp, 0.dp, 0.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {

                        Text(
                            text = "No Conversation",
                            color = colorResource(id = R.color.light_gray),
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                    }
                }

            } ?: run {

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(0.dp, 15.dp, 0.dp, 0.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {

                    Text(
                        text = "No Conversation",
                        color = colorResource(id = R.color.light_gray),
                        fontSize = 18.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                    )
                }
            }

        }

        // Closing END marker. Weights 4, 2 and 4 split the row into 10 parts, so on a 300dp row
        // each line takes 120dp and the label 60dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 50.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            Spacer(
                Modifier
                    .fillMaxWidth()
                    .weight(4.0f) // Same weight as the other divider so both get equal width
                    .height(1.dp)
                    .background(colorResource(id = R.color.light_gray))
            )
            Text(
                text = "END",
                modifier = Modifier
                    .weight(2.0f) // Set the desired width for the text using weight
                    .fillMaxWidth(),
                color = colorResource(id = R.color.solution_status_color),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                textAlign = TextAlign.Center
            )
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .weight(4.0f)
                    .height(1.dp)
                    .background(colorResource(id = R.color.light_gray))
            )
        }
    }
}

/**
 * Draws one note as a shadowed white card: a colored strip, an initials badge with a name, the
 * description, and the creation time converted by Constant.convertToLocalData. When the note's
 * createdBy has no first name, the badge and name come from first_name and last_name in the
 * credentials preferences instead. index only chooses colors.
 */
@Composable
fun CustomerNotesItem(customerNotes: CustomerNotes, index: Int) {

    val context = LocalContext.current

    val sharedPreferences =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    // Padding comes before shadow, so the 25dp top gap separates cards and the shadow follows the
    // card shape rather than the padded area. The clip after background keeps children inside the
    // 8dp corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(2.dp, 25.dp, 2.dp, 2.dp)
            .shadow(
                3.dp,
                shape = RoundedCornerShape(8.dp),
                spotColor = colorResource(id = R.color.color_light_black)
            )
            .background(Color.White, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.Center,
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
            ) {
                // Colored strip on top of the note, alternating per index
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .background(
                            if(index % 2 == 0) colorResource(id = R.color.color_yellow) else colorResource(id = R.color.minor_issue_color),
                            RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
                        )
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,

                    ) {

                    // A 42dp badge with 21dp corners forms a circle. It uses the same parity color
                    // rule as the strip above it.
                    Row(
                        modifier = Modifier
                            .width(42.dp)
                            .height(42.dp)
                            .background(
                                if (index % 2 == 0) colorResource(id = R.color.color_yellow) else colorResource(
                                    id = R.color.minor_issue_color
                                ), RoundedCornerShape(21.dp)
                            )
                            .clip(RoundedCornerShape(41.dp)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Fallback initials take the first character of the stored first_name and
                        // last_name and uppercase it, so "alex" and "kim" give "AK". Each missing
                        // key defaults to N, so with neither stored the badge reads NN.
                        if (customerNotes.createdBy.firstName == null) {
                            val initials =
                                "${
                                    sharedPreferences.getString("first_name", "N")
                                        ?.toCharArray()?.get(0)?.uppercaseChar()
                                }${
                                    sharedPreferences.getString("last_name", "N")
                                        ?.toCharArray()?.get(0)?.uppercaseChar()
                                }"
                            Text(
                                text = initials,
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                color = Color.Black
                            )
                        } else {
                            // Both initials come from the note's author, e.g. "Maria" "Lopez"
                            // gives "ML".
                            val initials =
                                "${
                                    customerNotes.createdBy.firstName?.toCharArray()?.get(0)?.uppercaseChar()
                                }${
                                    customerNotes.createdBy.lastName?.toCharArray()?.get(0)?.uppercaseChar()
                                }"
                            Text(
                                text = initials,
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                color = Color.Black
                            )
                        }
                    }

                    // Uses the same test as the badge, so the name and the initials always come
                    // from the same source: the note's author when firstName is set, otherwise the
                    // stored preferences.
                    if (customerNotes.createdBy.firstName != null) {
                        Text(
                            text = "${customerNotes.createdBy?.firstName} ${customerNotes.createdBy?.lastName}",
                            modifier = Modifier.padding(8.dp, 0.dp, 0.dp, 0.dp),
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                    } else {
                        // The defaults differ from the badge: a missing last_name reads A here but
                        // N in the initials. With no names stored, the card shows "N A" beside a
                        // badge reading NN.
                        Text(
                            text = sharedPreferences.getString(
                                "first_name",
                                "N"
                            )!! + " " + sharedPreferences.getString("last_name", "A")!!,
                            modifier = Modifier.padding(8.dp, 0.dp, 0.dp, 0.dp),
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,

                    ) {

                    // The note's description is shown as stored, wrapping within the padded
                    // full-width row.
                    Text(
                        text = customerNotes.description,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                        color = colorResource(id = R.color.color_dark_gray_2)
                    )
                }
                // Arrangement.End right-aligns the timestamp. Its formatting is left entirely to
                // Constant.convertToLocalData.
                Row(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,

                    ) {

                    Text(
                        text = Constant.convertToLocalData(customerNotes.createdOn),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                        color = colorResource(id = R.color.solution_status_color)
                    )
                }
            }
        }
    }
}
