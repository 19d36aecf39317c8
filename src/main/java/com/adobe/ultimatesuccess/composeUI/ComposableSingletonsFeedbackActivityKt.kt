/*
 * Holds one label for a send-feedback row: white, bold, 17 sp text read from a string resource, so
 * the wording follows the app's localized strings. Its RowScope receiver means it runs only as row
 * content.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R

object ComposableSingletonsFeedbackActivityKt {

    internal val sendFeedbackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.send_feedback_txt),
            color = Color.White,
            fontSize = 17.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
    }
}
