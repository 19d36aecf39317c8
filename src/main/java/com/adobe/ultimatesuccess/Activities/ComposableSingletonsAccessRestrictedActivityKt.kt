package com.adobe.ultimatesuccess.Activities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.ui.theme.UltimateSuccessTheme

/**
 * Composable lambdas used by the Access Restricted Activity UI.
 */
internal object ComposableSingletonsAccessRestrictedActivityKt {

    //composable function 'AccessRestrictedSectionView'
    val lambda1: @Composable () -> Unit = @Composable {
        AccessRestrictedSectionView()
    }

    //full-size Surface hosting lambda1
    val lambda2: @Composable () -> Unit = @Composable {
        // Surface fills the whole window and takes lambda1 as its content, so the section view is
        // drawn on it.
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = lambda1
        )
    }

    //lambda2 wrapped in UltimateSuccessTheme
    val lambda3: @Composable () -> Unit = @Composable {
        // The theme wraps the Surface, so both the Surface and the section view are composed
        // inside UltimateSuccessTheme.
        UltimateSuccessTheme { lambda2() }
    }

    //button label 'learn more'
    val lambda4: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver fits the content slot of a Material Button; the label text comes
        // from string resources.
        Text(
            text = stringResource(R.string.learn_more_txt),
            color = Color.White,
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
    }

    //button label 'logout'
    val lambda5: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.logout_txt),
            color = Color.Black,
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
    }
}
