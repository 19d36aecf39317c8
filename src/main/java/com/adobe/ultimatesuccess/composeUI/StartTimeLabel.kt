/*
 * Renders a start time string as 16 sp text using the shared text color resource and regular font
 * family.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R

internal class StartTimeLabel(private val startTime: String) {
    /**
     * Marked composable, so calling an instance, as in StartTimeLabel(time)(), must happen inside
     * composition.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = startTime,
            color = colorResource(id = R.color.text_color),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )
    }
}
