/*
 * Loads the next page of cases after the list reaches its bottom, waiting 1.5 seconds first.
 * DelayedLoadTask reads the shared Compose states and passes them to loadMoreItems, along with a
 * DelayedLoadUpdateLambda that writes the new page back. It then sets the pagination flag from how
 * many cases are still unshown. checkScrollEnd builds the task and runs it in one call.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.adobe.ultimatesuccess.model.Cases
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedLoadTask(
    private val isAtBottom: Boolean,
    private val listCases: State<List<Cases>?>,
    private val loadThreshold: Int,
    private val isFirstComposition: MutableState<Boolean>,
    private val displayedItems: MutableState<List<Cases>>,
    private val currentIndex: MutableState<Int>,
    private val isPaginationLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Loads the next page only once the list was scrolled to the bottom after the first composition
        if (isAtBottom && !isFirstComposition.value) {
            // If the calling coroutine is cancelled during this wait, the load is skipped
            // entirely.
            delay(1500)
            // listCases must hold a non-null list here, or the !! throws.
            loadMoreItems(
                listCases.value!!,
                displayedItems.value,
                loadThreshold,
                currentIndex.value,
                DelayedLoadUpdateLambda(displayedItems, currentIndex, isPaginationLoading)
            )
            // The flag ends true while cases remain unshown: 20 displayed of 45 gives true, and 45
            // of 45 gives false.
            if (displayedItems.value.size < listCases.value!!.size) {
                isPaginationLoading.value = true
            } else {
                isPaginationLoading.value = false
            }
        }
    }
}

/**
 * Suspends until the task finishes, running it in the receiving scope.
 */
internal suspend fun CoroutineScope.checkScrollEnd(
    isAtBottom: Boolean,
    listCases: State<List<Cases>?>,
    loadThreshold: Int,
    isFirstComposition: MutableState<Boolean>,
    displayedItems: MutableState<List<Cases>>,
    currentIndex: MutableState<Int>,
    isPaginationLoading: MutableState<Boolean>
) = DelayedLoadTask(isAtBottom, listCases, loadThreshold, isFirstComposition, displayedItems, currentIndex, isPaginationLoading)(this)
