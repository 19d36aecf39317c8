/*
 * Smoothly scrolls a lazy list back to its first item; callers must launch it from a coroutine.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(lazyListState:LazyListState){
    lazyListState.animateScrollToItem(0)
}
