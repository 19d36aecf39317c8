/*
 * Marks the first composition as done by setting the shared flag false, which lets DelayedLoadTask
 * load on the next bottom reach. markFirstCompositionDone runs this in the receiving scope.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetFirstCompositionTask(private val isFirstComposition: MutableState<Boolean>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isFirstComposition.value = false
    }
}

internal suspend fun CoroutineScope.markFirstCompositionDone(isFirstComposition: MutableState<Boolean>) =
    ResetFirstCompositionTask(isFirstComposition)(this)
