/*
 * Callback for the delayed scroll load: it stores the page of cases and the index it is given,
 * then clears the pagination loading flag.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState
import com.adobe.ultimatesuccess.model.Cases

internal class DelayedLoadUpdateLambda(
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
