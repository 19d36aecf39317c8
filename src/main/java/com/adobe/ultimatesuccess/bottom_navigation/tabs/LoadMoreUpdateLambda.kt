/*
 * Callback for loadNextPage results: it replaces the displayed cases and the page index with the
 * values it is given, then clears the pagination loading flag.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState
import com.adobe.ultimatesuccess.model.Cases

internal class LoadMoreUpdateLambda(
    private val displayedItems: MutableState<List<Cases>>,
    private val currentIndex: MutableState<Int>,
    private val isPaginationLoading: MutableState<Boolean>
) : Function2<List<Cases>, Int, Unit> {
    override fun invoke(newItems: List<Cases>, index: Int) {
        displayedItems.value = newItems
        currentIndex.value = index
        isPaginationLoading.value = false
    }
}
