/*
 * Renders the body of the cases tab as lazy-list item content, choosing between the case rows, a
 * full-height spinner or an empty message from the loaded list and the loading flag.
 * CasesListItems builds the class from caller-owned state holders and invokes it at once, so every
 * piece of pagination state lives with the caller and survives recomposition there. Paging is
 * handed to loadNextPage and checkScrollEnd, launched from effects with the shared states; this
 * code then reads displayedItems, currentIndex and isPaginationLoading back to draw the count
 * line, the rows and the bottom spinner.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.composeUI.CaseItems
import com.adobe.ultimatesuccess.model.Cases

/**
 * Lazy-list item content for the cases tab: the loaded cases, the progress indicators, or the
 * empty-state message, over the shared pagination state.
 */
@Composable
internal fun CasesListItems(
    listCases: State<List<Cases>?>,
    displayedItems: MutableState<List<Cases>>,
    loadThreshold: Int,
    currentIndex: MutableState<Int>,
    isPaginationLoading: MutableState<Boolean>,
    lazyListState: LazyListState,
    isFirstComposition: MutableState<Boolean>,
    isLoading: State<Boolean?>,
    isCountVisible: MutableState<Boolean>,
) = CasesScreenItemContent(listCases, displayedItems, loadThreshold, currentIndex, isPaginationLoading, lazyListState, isFirstComposition, isLoading, isCountVisible)()

/**
 * Holds the shared pagination state and renders the loaded cases, the progress indicators, or the
 * empty-state message.
 */
internal class CasesScreenItemContent(
    private val listCases: State<List<Cases>?>,
    private val displayedItems: MutableState<List<Cases>>,
    private val loadThreshold: Int,
    private val currentIndex: MutableState<Int>,
    private val isPaginationLoading: MutableState<Boolean>,
    private val lazyListState: LazyListState,
    private val isFirstComposition: MutableState<Boolean>,
    private val isLoading: State<Boolean?>,
    private val isCountVisible: MutableState<Boolean>,
) {
    // Reads every state holder during composition, so a change to any of them recomposes this
    // content and may switch between the list, spinner and empty branches.
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 26.dp, vertical = 0.dp)
                .background(colorResource(id = R.color.products_bg_color)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val listCases = listCases.value
            // A null list and an empty list are handled the same way: both fall through to the
            // loading spinner or the empty message.
            if (listCases != null && listCases.isNotEmpty()) {
                if (displayedItems.value.isEmpty()) {
                    // The constant key starts this effect once each time the surrounding if enters
                    // composition. If displayedItems is emptied again later, the block re-enters
                    // composition and the first page is requested again.
                    LaunchedEffect(true) {
                        loadNextPage(
                            this@CasesScreenItemContent.listCases,
                            loadThreshold,
                            displayedItems,
                            currentIndex,
                            isPaginationLoading,

                            )
                    }

                }
                // Display the item count information
                if (isCountVisible.value) {
                    // The count row is shown only while the caller keeps isCountVisible true.
                    Row(
                        modifier = Modifier
                            .padding(
                                start = 0.dp,
                                top = 16.dp,
                                end = 0.dp,
                                bottom = 0.dp
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The text is built from the shown count and the full list size; for
                        // example, currentIndex 20 and 57 loaded cases give "SHOWING 20 OF 57
                        // CASES".
                        Text(
                            text = "SHOWING " + currentIndex.value.toString() + " OF " + this@CasesScreenItemContent.listCases.value?.size + " CASES",
                            color = Color.Black,
                            fontSize = 14.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                        )
                    }
                }

                // Check if the end of the list has been reached.
                val reachedEnd =
                    !lazyListState.canScrollForward

                // Load the next page of the data when the end of the list is reached.
                LaunchedEffect(reachedEnd) {
                    // The effect is keyed on reachedEnd, so it restarts whenever the flag flips in
                    // either direction and checkScrollEnd receives false as well as true.
                    // canScrollForward is also false when all content fits without scrolling.
                    checkScrollEnd(
                        reachedEnd,
                        this@CasesScreenItemContent.listCases,
                        loadThreshold,
                        isFirstComposition,
                        displayedItems,
                        currentIndex,
                        isPaginationLoading
                    )
                }
                // This block exists only while the flag is true, so the Unit-keyed effect below
                // runs once for each time it enters composition.
                if (isFirstComposition.value) {
                    LaunchedEffect(Unit) {
                        markFirstCompositionDone(isFirstComposition)
                    }
                }

                // The 50dp bottom padding keeps the last rows and the spinner clear of the bottom
                // of the item.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 50.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start

                    ) {
                        // Rows are composed in a plain Column rather than as separate lazy items,
                        // so every displayed case is composed on each recomposition of this
                        // content.
                        for (item in displayedItems.value) {
                            // Each row also receives the whole displayed list, not only its own
                            // case.
                            CaseItems(
                                item,
                                displayedItems.value
                            )
                        }
                    }
                    // Display a loading indicator at the bottom if pagination is still in progress.
                    if (isPaginationLoading.value) {
                        // This spinner sits below the rows while a later page is still loading, so
                        // the rows already shown stay visible.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(top = 50.dp, bottom = 30.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top

                        ) {
                            CircularProgressIndicator()
                        }

                    }
                }

            } else {
                // isLoading is nullable and only an explicit true shows the spinner; for example,
                // a null list with isLoading null shows the empty message instead.
                if (isLoading.value == true) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .padding(top = 100.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator()
                    }

                } else {
                    // Show the empty-state message
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .padding(top = 100.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Shown whenever no cases are loaded and loading is not reported as true.
                        Text(
                            text = "No Cases are available",
                            color = colorResource(id = R.color.light_gray),
                            fontSize = 22.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )
                    }

                }
            }
        }
    }
}
