/*
 * Shows a feedback form and turns a submission into an email draft that is handed to an email app.
 * onCreate sets the Compose content, and FeedbackView holds all form state in remembered values:
 * the chosen feedback type, the segment colours and the comment text. Pressing Submit reads the
 * current type and text and passes them to sendFeedbackEmail. That method adds the name and email
 * stored in the "credentials" SharedPreferences, builds a subject and body, and fires an
 * ACTION_SENDTO intent, or shows a Toast when no app can take it. Nothing is checked before
 * sending.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.tabs.hexStringToColor
import com.adobe.ultimatesuccess.ui.theme.UltimateSuccessTheme
import com.adobe.ultimatesuccess.utils.Config

/**
 * Hosts only Compose content and keeps no fields of its own, so all form state lives in the
 * composition created in onCreate.
 */
class FeedbackActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rememberNavController keeps one controller across recompositions; FeedbackView does
            // not navigate itself and only forwards it to HeaderView.
            val controller = rememberNavController()
            UltimateSuccessTheme {
                FeedbackView(controller)
            }
        }
    }

    /**
     * Lays out the header, titles, a two-way type selector, the description field and the Submit
     * button inside a vertically scrolling column. Clicks and typing write to remembered state,
     * which triggers recomposition with new colours and text, and the Submit lambda reads that
     * state when it is pressed.
     */
    @Composable
    fun FeedbackView(controller: NavHostController) {

        val context = LocalContext.current
        val focusManager = LocalFocusManager.current

        Column(modifier = Modifier
            .background(colorResource(R.color.products_bg_color))
            .fillMaxHeight()
            // Tab moves focus instead of being handled by the focused field
            .onKeyEvent {
                // onKeyEvent on this outer column runs only after the focused child has had the
                // event, so it sees only a Tab that no child consumed. Shift+Tab moves focus Up
                // (backwards) and plain Tab moves it Down, and returning true stops any further
                // handling.
                if (it.key == Key.Tab && it.type == KeyEventType.KeyDown) {
                    focusManager.moveFocus(if (it.isShiftPressed) FocusDirection.Up else FocusDirection.Down)
                    true
                } else {
                    false
                }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start){
            Spacer(modifier = Modifier.height(20.dp))
            HeaderView(controller,false,true)
            Column(modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(26.dp, 25.dp, 26.dp, 30.dp)
                .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.feedback_txt),
                    fontSize = 28.sp,
                    color = colorResource(R.color.black),
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            // Sets this title's position in accessibility traversal order, where
                            // siblings with a lower index are read earlier.
                            this.traversalIndex = 3f
                        })
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.improve_exp_txt),
                    fontSize = 20.sp,
                    color = colorResource(R.color.text_color),
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
                Spacer(modifier = Modifier.height(50.dp))
                Text(
                    text = stringResource(R.string.feedback_type_txt),
                    fontSize = 12.sp,
                    color = colorResource(R.color.black),
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                Spacer(modifier = Modifier.height(10.dp))

                // Stays empty until a segment is tapped, and the text is copied verbatim into the
                // email's Feedback Type line, so submitting without a choice sends an empty type.
                // Like the colour state below, it uses remember and not rememberSaveable, so the
                // choice is lost when the activity is recreated, for example on rotation.
                val selectedSegment = remember { mutableStateOf("") }
                // All four colours start at the same hex value as the track background, so neither
                // segment looks selected until the first tap.
                val appSegmentBackgroundColor = remember { mutableStateOf(hexStringToColor("#eeeef0")) }
                val generalSegmentBackgroundColor = remember { mutableStateOf(hexStringToColor("#eeeef0")) }
                val appSegmentStrokeColor = remember { mutableStateOf(hexStringToColor("#eeeef0")) }
                val generalSegmentStrokeColor = remember { mutableStateOf(hexStringToColor("#eeeef0")) }
                // One thickness is shared by both segment borders. It is 0.dp until the first tap
                // and then 1.dp for both, and the unselected border is hidden only because its
                // stroke colour matches its background.
                val strokeThickness = remember { mutableStateOf(0.dp) }
                // Only controls whether the divider is drawn. Any tap sets it to false and nothing
                // sets it back to true, so the divider is gone for the rest of this composition.
                val isActionEnable = remember { mutableStateOf(true) }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(hexStringToColor("#eeeef0"))
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // First segment
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(appSegmentBackgroundColor.value)
                                .fillMaxSize()
                                .border(
                                    BorderStroke(strokeThickness.value, appSegmentStrokeColor.value),
                                    shape = MaterialTheme.shapes.small
                                )
                                .clickable {
                                    // Every tap rewrites all five visual values and the type, so
                                    // the result does not depend on what was chosen before. For
                                    // example, tapping here after General makes this segment white
                                    // with the accent stroke and resets General to the track
                                    // colour.
                                    appSegmentBackgroundColor.value = Color.White
                                    generalSegmentBackgroundColor.value = hexStringToColor("#eeeef0")
                                    strokeThickness.value = 1.dp
                                    appSegmentStrokeColor.value = hexStringToColor("#40B4E5")
                                    generalSegmentStrokeColor.value = hexStringToColor("#eeeef0")
                                    // This literal, not the label text shown on screen, is what
                                    // the email reports as the type.
                                    selectedSegment.value = "App"
                                    isActionEnable.value = false
                                }
                        ) {
                            Text(
                                text = "Feedback about app",
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                        // The divider separates the two flat segments only before the first
                        // selection, when neither segment has a border.
                        if(isActionEnable.value){
                            VerticalDivider(
                                color = Color.Gray,
                                thickness = 1.dp,
                                modifier = Modifier.padding(
                                    top = 10.dp,
                                    bottom = 10.dp)
                            )
                        }
                        // Second segment
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(generalSegmentBackgroundColor.value)
                                .fillMaxSize()
                                .border(
                                    BorderStroke(strokeThickness.value, generalSegmentStrokeColor.value),
                                    shape = MaterialTheme.shapes.small
                                )
                                .clickable {
                                    // Mirrors the first segment's handler with the roles swapped
                                    // and records "General" as the type.
                                    generalSegmentBackgroundColor.value = Color.White
                                    appSegmentBackgroundColor.value = hexStringToColor("#eeeef0")
                                    strokeThickness.value = 1.dp
                                    generalSegmentStrokeColor.value = hexStringToColor("#40B4E5")
                                    appSegmentStrokeColor.value = hexStringToColor("#eeeef0")
                                    selectedSegment.value = "General"
                                    isActionEnable.value = false
                                }
                        ) {
                            Text(
                                text = "General Feedback",
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(48.dp))
                Text(
                    text = stringResource(R.string.description_txt),
                    fontSize = 12.sp,
                    color = colorResource(R.color.black),
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                Spacer(modifier = Modifier.height(14.dp))
                // rememberSaveable keeps the typed text across activity recreation, unlike the
                // segment state above.
                val commentText = rememberSaveable { mutableStateOf("") }

                TextField(
                    value = commentText.value,
                    onValueChange = { newText -> commentText.value = newText },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(175.dp)
                        .fillMaxHeight()
                        .background(Color.White, RoundedCornerShape(10.dp))
                        .border(0.5.dp, Color.Gray, RoundedCornerShape(5.dp))
                        // Tab leaves the field instead of being typed into it
                        .onPreviewKeyEvent {
                            // onPreviewKeyEvent runs before the TextField handles the key, so a
                            // Tab is never inserted as a character. Other keys return false and
                            // reach the field as normal.
                            if (it.key == Key.Tab && it.type == KeyEventType.KeyDown) {
                                focusManager.moveFocus(if (it.isShiftPressed) FocusDirection.Up else FocusDirection.Down)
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
                    ),
                )
                Spacer(modifier = Modifier.height(33.dp))
                // A zero-width border in the same colour as the container, so no outline is
                // visible.
                val buttonBorder = BorderStroke(
                    0.dp,
                    colorResource(id = R.color.switch_blue)
                )
                val buttonColors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.switch_blue)
                )
                // The argument is a percentage, so with the 50.dp height below each corner radius
                // is 25.dp, which gives a pill shape.
                val buttonShape = RoundedCornerShape(50)
                // The lambda reads .value at click time, so it sends the text and type current
                // when pressed, not when the button was composed.
                Button(
                    onClick = {
                        sendFeedbackEmail(context, commentText.value, selectedSegment.value) },
                    modifier = Modifier
                        .height(50.dp)
                        .fillMaxWidth(),
                    shape = buttonShape,
                    colors = buttonColors,
                    border = buttonBorder
                ) {
                    Text("Submit")
                }
            }
        }
    }

    /**
     * Builds the email from the given comment and type plus profile values read from
     * SharedPreferences, then starts an email app. It needs a Context that can start activities
     * and read the app's private preferences.
     */
    fun sendFeedbackEmail(
        context: Context,
        comment: String,
        feedback_type: String
    ) {

        // on below line we are getting name from shared preferences.
        val preferences = context.getSharedPreferences("credentials", MODE_PRIVATE)
        // Missing keys fall back to "User" and an empty last name. If only first_name is stored,
        // the name ends with a trailing space, and with neither key it is "User " followed by a
        // space.
        val userName = preferences.getString("first_name", "User") + " " + preferences.getString("last_name", "")
        // The stored email is used both in the body and as the CC recipient below.
        val userEmail = preferences.getString("email", "")

        // on below line we are creating a text
        // which we will send in our message.
        val message =
        "• Feedback Type: $feedback_type \n\n • Name: $userName \n\n • Email: $userEmail \n\n • Comments: $comment"

        // on below line we are creating
        // a variable for a subject.
        val subject = "Ultimate App (Android)" + " feedback from " + userName

        // on below line we are creating an intent to send the email.
        val intent = Intent(Intent.ACTION_SENDTO)

        // on below line we are adding data to our intent .
        intent.data = Uri.parse("mailto:"+Config.FEEDBACK_EMAIL)
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps and sets the
        // recipient. The subject and body travel as extras, which the email app may pre-fill.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        // EXTRA_CC takes an array of strings, hence arrayOf, and it copies the user on the
        // message.
        intent.putExtra(Intent.EXTRA_CC, arrayOf(userEmail))
        // startActivity would throw ActivityNotFoundException if no app handled the intent, so
        // resolveActivity is checked first.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            // The message is a hard-coded string, not a string resource like the form's labels.
            Toast.makeText(context, "No email app installed", Toast.LENGTH_SHORT).show()
        }
    }
}
