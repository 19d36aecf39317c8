/*
 * Loads the next page of cases at once, with no bottom check or delay. LoadMoreTask passes the
 * shared states to loadMoreItems, along with a LoadMoreUpdateLambda that writes results back.
 * loadNextPage builds the task and runs it in one call.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.adobe.ultimatesuccess.model.Cases
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreTask(
    private val listCases: State<List<Cases>?>,
    private val loadThreshold: Int,
    private val displayedItems: MutableState<List<Cases>>,
    private val currentIndex: MutableState<Int>,
    private val isPaginationLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null listCases value makes the !! throw before any state changes.
        loadMoreItems(
            listCases.value!!,
            displayedItems.value,
            loadThreshold,
            currentIndex.value,
            LoadMoreUpdateLambda(displayedItems, currentIndex, isPaginationLoading)
        )
        // The flag is set true once loadMoreItems returns. Unlike DelayedLoadTask, no check of the
        // remaining cases is made.
        isPaginationLoading.value = true
    }
}

internal suspend fun CoroutineScope.loadNextPage(
    listCases: State<List<Cases>?>,
    loadThreshold: Int,
    displayedItems: MutableState<List<Cases>>,
    currentIndex: MutableState<Int>,
    isPaginationLoading: MutableState<Boolean>
) = LoadMoreTask(listCases, loadThreshold, displayedItems, currentIndex, isPaginationLoading)(this)
