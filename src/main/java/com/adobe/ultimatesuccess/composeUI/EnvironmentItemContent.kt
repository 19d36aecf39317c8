/*
 * Renders one environment entry as a composable lambda, showing its display value as text with a
 * shared color and font, so each menu item can be built from a single object.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.Environments

class EnvironmentItemContent(private val environment: Environments) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The color comes from the text_color resource and is resolved on each composition, so it
        // follows the current configuration. Size is a fixed 16sp, and the font is the bundled
        // adobe_clean_regular resource.
        Text(
            text = environment.value,
            color = colorResource(id = R.color.text_color),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )
    }
}
