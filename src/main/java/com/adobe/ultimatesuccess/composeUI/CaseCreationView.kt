/*
 * Shows a modal confirmation after a case is submitted, with the case ID, today's date and a
 * button back to the tab shell. ShowSuccessAlertMessge opens the Dialog and creates a remembered
 * flag. It passes the flag and the NavHostController down to showSuccessAlertContent, so the
 * outside-tap dismiss and the close icon both go through ShowSuccessAlertDismissAction. The home
 * button clears that same flag before it starts BottomNavigationActivity. GradientText is a small
 * helper that draws the title with a brush.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.BottomNavigationActivity
import com.adobe.ultimatesuccess.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * Dialog shown after a case has been created.
 */

@Composable
fun ShowSuccessAlertMessge(navHostController: NavHostController, caseid: String) {
    // Remembered so the same MutableState survives recompositions. It starts false and is handed
    // to both the dismiss action and the content, so every exit path works on one state holder.
    val showAlert = remember { mutableStateOf(false) }

    // The Dialog is composed whenever this function is, with no check of showAlert. A back press
    // or outside tap calls ShowSuccessAlertDismissAction and immediately invokes the lambda it
    // returns.
    androidx.compose.ui.window.Dialog(onDismissRequest = { ShowSuccessAlertDismissAction(navHostController, showAlert)() }) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            // The controller and flag are passed through unchanged, so closing from inside the
            // dialog follows the same path as dismissing it from outside.
            showSuccessAlertContent(caseid = caseid, navHostController, showAlert)
        }
    }
}

/**
 * Lays out the dialog body top to bottom: a header row, a divider, four centred message lines
 * separated by spacers, then a full-width button. Everything sits on a white rounded background
 * that matches the Surface shape.
 */
@Composable
private fun showSuccessAlertContent(
    caseid: String,
    navHostController: NavHostController,
    showAlert: MutableState<Boolean>
) {
    // Captured during composition because startActivity in the button's click lambda needs a
    // Context, and composition locals cannot be read inside that callback.
    val context = LocalContext.current
    Column(
            modifier = Modifier
                .background(Color.White, shape = RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Gives the row a leading element, so SpaceBetween puts the title between this
                // spacer and the close button instead of flush left.
                Spacer(modifier = Modifier.width(24.dp))

                // Gradient title drawn through GradientText, which keeps the size and weight given
                // here and only adds the brush.
                GradientText(
                    text = "Thank You",
                    style = TextStyle(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    gradient = Brush.linearGradient(
                        colors = listOf(Color(0xFF6200EA), Color(0xFF3700B3)) // Purple to deep blue
                    )
                )

                // Uses the same dismiss lambda as onDismissRequest, so the X icon and an outside
                // tap behave identically.
                IconButton(onClick = { ShowSuccessAlertDismissAction(navHostController, showAlert)() }) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.Gray)

                }

            }

            Divider()

            Spacer(modifier = Modifier.padding(8.dp))

            Text(
                text = "Your Request Has Been Submitted Successfully!",
                color = colorResource(id = R.color.black),
                fontFamily = FontFamily(Font(R.font.adobe_clean_medium)),
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.padding(8.dp))

            // The caseid argument is shown verbatim; an empty string leaves the label with nothing
            // after the colon.
            Text(
                text = "Your Case ID is: ${caseid}",
                color = colorResource(id = R.color.black),
                fontFamily = FontFamily(Font(R.font.adobe_clean_medium)),
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.padding(8.dp))

            // The date comes from the device clock and default locale each time this Text
            // recomposes, using a year-month-day pattern. It therefore shows the day the dialog is
            // drawn, not a stored submission time.
            Text(
                text = "Submission Date: ${
                    SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.getDefault()
                    ).format(Date())
                }",
                color = colorResource(id = R.color.black),
                fontFamily = FontFamily(Font(R.font.adobe_clean_medium)),
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.padding(8.dp))

            Text(
                text = "A member of our team will reach out to you shortly.",
                color = colorResource(id = R.color.black),
                fontFamily = FontFamily(Font(R.font.adobe_clean_medium)),
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.padding(8.dp))

            // The flag is cleared before leaving. The tab shell starts on Home as the only
            // activity of the task.
            Button(
                onClick = {
                    showAlert.value = false
                    context.startActivity(
                        Intent(context, BottomNavigationActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                colors = ButtonDefaults.buttonColors(colorResource(id = R.color.primary)),
                shape = RoundedCornerShape(8.dp)
            ) {
                // Label for the home button, drawn in white on the primary colour with a fixed
                // 14sp size.
                Text(
                    "Back to home",
                    fontFamily = FontFamily(Font(R.font.adobe_clean_medium)),
                    color = colorResource(id = R.color.white),
                    style = TextStyle(
                        fontSize = 14.sp
                    ),
                    modifier = Modifier.padding(0.dp)
                )
            }


        }
}

/** Text painted with a gradient brush. */
@Composable
fun GradientText(text: String, style: TextStyle, gradient: Brush) {
    // copy keeps every other attribute of the caller's style and replaces only the brush, so the
    // glyphs are filled with the gradient instead of a solid colour.
    Text(text = text, style = style.copy(brush = gradient))
}
