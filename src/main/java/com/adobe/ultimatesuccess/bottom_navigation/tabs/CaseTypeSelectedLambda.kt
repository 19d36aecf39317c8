/*
 * Handles picking a case type: it clears the shown cases, resets the page index to 0, records the
 * type in the view model, closes the menu and filters cases by that status.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.MutableState
import com.adobe.ultimatesuccess.model.Cases
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel
import kotlin.jvm.internal.Ref

internal class CaseTypeSelectedLambda(
    private val casesViewModel: Ref.ObjectRef<CasesViewModel>,
    private val caseType: String,
    private val displayedItems: MutableState<List<Cases>>,
    private val currentIndex: MutableState<Int>,
    private val expanded: MutableState<Boolean>,
    private val isFirstComposition: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        displayedItems.value = emptyList()
        currentIndex.value = 0
        casesViewModel.element.updateSelectedCaseType(caseType)
        expanded.value = false
        casesViewModel.element.filterBasedOnCaseStatus(caseType)
        // Setting this true stops DelayedLoadTask from paging until ResetFirstCompositionTask
        // clears it again.
        isFirstComposition.value = true
    }
}
