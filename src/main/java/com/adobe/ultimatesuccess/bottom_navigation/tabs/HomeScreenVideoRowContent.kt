/*
 * Fills a horizontal lazy list with one card per video: a 166dp-wide column holding a bordered
 * thumbnail with a play icon over it and the video name below. The list is read from a shared Ref
 * holder. Tapping a thumbnail writes that video's source into a shared MutableState, which is this
 * row's only output. invoke must run only after the holder's element has been set, or it throws.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import kotlin.jvm.internal.Ref

// Behaves like reading a lateinit "videoList" that may not be assigned yet.
private fun Ref.ObjectRef<List<VideoListModel>>.videoListOrThrow(): List<VideoListModel> =
    element ?: throw UninitializedPropertyAccessException("lateinit property videoList has not been initialized")

/**
 * Keeps the Ref holder itself rather than its list, so each read returns whatever list the holder
 * has at that moment.
 */
internal class HomeScreenVideoRowContent(
    private val videoList: Ref.ObjectRef<List<VideoListModel>>,
    private val selectedVideoUrl: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    // Runs as the LazyRow content lambda and fixes the item count from the list held at this
    // moment; for example, three videos give three cards plus the trailing spacer, four items in
    // all.
    override operator fun invoke(lazyRow: LazyListScope) {
        // Reading here fails before any item is registered if the holder is still empty.
        val list = videoList.videoListOrThrow()
        // With a null key, items are keyed by their position. The content type class returns null
        // for every index, so all cards count as a single type for reuse.
        lazyRow.items(
            count = list.size,
            key = null,
            contentType = HomeScreenItemContentType(list),
            itemContent = { index ->
                Column(modifier = Modifier.width(166.dp)) {
                    // The box has a fixed 95dp height and a thin grey border in the theme's small
                    // shape, and the zero padding keeps the image flush against that border.
                    Box(
                        modifier = Modifier
                            .height(95.dp)
                            .border(BorderStroke(0.5.dp, Color.Gray), MaterialTheme.shapes.small)
                            .padding(0.dp)
                    ) {
                        // painterResource takes a resource id, so videoThumbnailUrl is used as
                        // one. The list is read again here and in the click lambda, so both use
                        // the holder's current list rather than the one counted above.
                        Image(
                            painter = painterResource(videoList.videoListOrThrow()[index].videoThumbnailUrl),
                            contentDescription = "Video thumbnail",
                            modifier = Modifier
                                .wrapContentSize()
                                .wrapContentHeight()
                                .wrapContentWidth()
                                .clickable {
                                    // Writing the MutableState notifies any composable that reads
                                    // selectedVideoUrl, which is how the chosen video's source
                                    // leaves this row.
                                    selectedVideoUrl.value = videoList.videoListOrThrow()[index].videoSource
                                }
                        )
                        // Declared after the thumbnail, so it is drawn on top of it, centred in
                        // the Box.
                        Image(
                            imageVector = ImageVector.vectorResource(R.drawable.play_button),
                            contentDescription = "Click to play video",
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                    // Names longer than two lines end with an ellipsis, and the 15dp top padding
                    // separates them from the thumbnail box.
                    Text(
                        text = videoList.videoListOrThrow()[index].videoName,
                        modifier = Modifier.padding(top = 15.dp),
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        )
        // A zero-width last item, so the row's spacing also leaves a gap after the last video.
        lazyRow.item(key = null, contentType = null) { Spacer(modifier = Modifier.width(0.dp)) }
    }
}
