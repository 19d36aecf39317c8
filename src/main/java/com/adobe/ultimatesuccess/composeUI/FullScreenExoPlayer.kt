/*
 * Shows one video on a black full-screen box by hosting a media3 PlayerView inside an AndroidView.
 * The player is built for the parsed URL and remembered per url, then handed to the view's
 * factory. A DisposableEffect keyed on that same player object ties the player's release to the
 * composable's lifetime, and a close button is layered over the video.
 */
package com.adobe.ultimatesuccess.composeUI

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import com.adobe.ultimatesuccess.buildExoPlayer
import com.adobe.ultimatesuccess.buildPlayerView

/**
 * Plays the video at url over the whole screen, with the player's controls; the close icon and
 * Back call onClose. The player is released when this leaves composition.
 */
@Composable
fun FullScreenExoPlayer(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on url: recompositions with the same url reuse one player, while a new url builds a
    // new player, and the effect below, keyed on it, releases the previous one.
    val player = remember(url) { buildExoPlayer(context, Uri.parse(url)) }
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    BackHandler(onBack = onClose)
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                buildPlayerView(ctx, player).apply {
                    useController = true
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Placed after the AndroidView in the Box, so it draws over the video, 16 dp in from the
        // top-end corner.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            ComposableSingletonsFullScreenExoPlayerKt.closeIcon()
        }
    }
}
