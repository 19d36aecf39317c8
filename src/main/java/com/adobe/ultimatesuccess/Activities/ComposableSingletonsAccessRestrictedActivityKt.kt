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
    val sectionView: @Composable () -> Unit = @Composable {
        AccessRestrictedSectionView()
    }

    //full-size Surface hosting sectionView
    val fullScreenSurface: @Composable () -> Unit = @Composable {
        // Surface fills the whole window and takes sectionView as its content, so the section view is
        // drawn on it.
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = sectionView
        )
    }

    //fullScreenSurface wrapped in UltimateSuccessTheme
    val themedScreen: @Composable () -> Unit = @Composable {
        // The theme wraps the Surface, so both the Surface and the section view are composed
        // inside UltimateSuccessTheme.
        UltimateSuccessTheme { fullScreenSurface() }
    }

    //button label 'learn more'
    val learnMoreLabel: @Composable RowScope.() -> Unit = @Composable {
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
    val logoutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.logout_txt),
            color = Color.Black,
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
    }
}
