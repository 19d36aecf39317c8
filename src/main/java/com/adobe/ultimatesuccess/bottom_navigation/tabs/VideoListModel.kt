/*
 * Holds one video's name and source string, with its thumbnail kept as an Int.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

data class VideoListModel (
    val videoThumbnailUrl: Int,
    val videoName: String,
    val videoSource: String
)
