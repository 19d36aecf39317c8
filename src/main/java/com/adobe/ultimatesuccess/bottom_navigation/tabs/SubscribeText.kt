/*
 * Shows the subscribe label as black 16sp text in a bundled font, with its wording read from
 * string resources.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R

/**
 * The RowScope receiver means this can only be called inside a Row's content lambda.
 */
@Composable
fun RowScope.SubscribeText() {
    // A new FontFamily is built on every recomposition.
    Text(
        text = stringResource(id = R.string.subscribe_txt),
        color = Color.Black,
        fontSize = 16.sp,
        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
    )
}
