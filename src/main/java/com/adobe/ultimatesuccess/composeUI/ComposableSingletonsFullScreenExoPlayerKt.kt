/*
 * Supplies a reusable close icon for a full-screen player: a white-tinted drawable whose "Close"
 * description is what accessibility services read aloud.
 */
package com.adobe.ultimatesuccess.composeUI

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.adobe.ultimatesuccess.R

object ComposableSingletonsFullScreenExoPlayerKt {

    internal val closeIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.close_icon), contentDescription = "Close", tint = Color.White)
    }
}
