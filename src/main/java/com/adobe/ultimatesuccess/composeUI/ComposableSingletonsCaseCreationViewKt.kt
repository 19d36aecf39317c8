/*
 * Holds ready-made composable lambdas for a case-creation screen: short text labels, two calls to
 * Show with suggested-article data, and three row labels. Each is a val in an object, so it is
 * built once on first access and the same instance is passed to callers each time.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R

object ComposableSingletonsCaseCreationViewKt {

    internal val lambda_1: @Composable () -> Unit = { Text(text = "new messages") }

    internal val lambda_2: @Composable () -> Unit = { Text(text = "new messages") }

    /**
     * The safe call passes null to Show when CaseSuugestedArticlesData is null; otherwise Show
     * gets the ORDERED form typed as ISuggestedArticle.
     */
    internal val lambda_3: @Composable () -> Unit = { Show(data = CaseSuugestedArticlesData?.getAsORDERED<ISuggestedArticle>()) }

    /**
     * Matches lambda_3 but asks for the SOLUTION form.
     */
    internal val lambda_4: @Composable () -> Unit = { Show(data = CaseSuugestedArticlesData?.getAsSOLUTION<ISuggestedArticle>()) }

    internal val lambda_5: @Composable () -> Unit = { Text(text = "Article suggestions") }

    /**
     * The RowScope receiver lets this run as row content. The three row labels share colour, 12 sp
     * size and the light font, and differ only in text and start margin.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            text = "Create Case",
            modifier = Modifier.pacoMarginStart(dimensionResource(id = R.dimen.acs_material_default_spacing_quarter)),
            color = adobeColors,
            fontSize = 12.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_light))
        )
    }

    /**
     * Uses abc_spacing_8_dp for its start margin, not the quarter spacing above; lambda_8 does the
     * same.
     */
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(
            text = "Case Creation Articles",
            modifier = Modifier.pacoMarginStart(dimensionResource(id = R.dimen.abc_spacing_8_dp)),
            color = adobeColors,
            fontSize = 12.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_light))
        )
    }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text(
            text = "New Messages",
            modifier = Modifier.pacoMarginStart(dimensionResource(id = R.dimen.abc_spacing_8_dp)),
            color = adobeColors,
            fontSize = 12.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_light))
        )
    }
}
