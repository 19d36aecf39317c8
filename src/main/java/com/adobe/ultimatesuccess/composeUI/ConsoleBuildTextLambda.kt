/*
 * Renders one console build's display value as a Compose Text label in the app's text color, at
 * 16sp, with the regular font resource.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.ConsoleBuild

internal class ConsoleBuildTextLambda(private val consoleBuild: ConsoleBuild) {
    /**
     * Must stay composable because Text and colorResource need a composition, so call it only from
     * composable content.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = consoleBuild.value,
            color = colorResource(id = R.color.text_color),
            fontSize = 16.sp,
            fontFamily = FontFamily(
                Font(R.font.adobe_clean_regular)
            )
        )

    }
}
