/*
 * Shows a cases screen that logs an analytics state once when analytics is enabled, asks the view
 * model to load cases using stored credentials, and lists them under a header in a lazy column.
 * CasesScreen creates the shared state (search text, dropdown expansion, displayed items, current
 * index, first-composition and pagination flags) and passes the same MutableState objects to both
 * CasesHeaderItem and CasesListItems, so a change made through one reaches the other.
 * loadMoreItems appends the next slice of the full case list to the displayed items and reports
 * the new index through its callback. The scroll-to-top button appears only after the list has
 * scrolled past its first item.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.composeUI.HeaderView
import com.adobe.ultimatesuccess.model.Cases
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel
import kotlinx.coroutines.launch

@Composable
fun CasesScreen(navHostController: NavHostController) {
    val search = remember {
        mutableStateOf("")
    }
    val context = LocalContext.current
    // The effect below reads the analytics flag, access token, owner_org and adobeId from this
    // private "credentials" preferences file.
    val sharedPref: SharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    val isSelected = remember {
        mutableStateOf(true)
    }
    val listItemsFromApi = listOf(
        "Open",
        "Closed"
    )
    val expanded = remember { mutableStateOf(false) }
    val viewModel: CasesViewModel = viewModel()
    val enableCardList = viewModel.lisAllCases.observeAsState()
    val isLoading = viewModel.isLoading.observeAsState()
    // Counts how many items of the full case list have been copied into displayedItems;
    // loadMoreItems returns the next value through its callback.
    val currentIndex = remember { mutableStateOf(0) }
    val displayedItems = remember { mutableStateOf(listOf<Cases>()) }
    val isFirstComposition = remember { mutableStateOf(true) }
    val isPaginationLoading = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition. Tracking is sent only when enableAnalytics was stored as true, but the case
    // fetch runs either way.
    LaunchedEffect(Unit) {
      val  isEnableAnalytics = sharedPref.getBoolean("enableAnalytics", false)
        if(isEnableAnalytics) {
            val dataMap: MutableMap<String, String> =
                HashMap<String, String>().apply {
                    this["screenName"] = "Cases Screen"
                }
            MobileCore.trackState("Cases", dataMap)
        }
        viewModel.getAllCases(
            sharedPref.getString("accessToken", "")!!,
            sharedPref.getString("owner_org", "")!!, sharedPref.getString("adobeId", "")!!
        )
    }
    // Captured outside the key handler so the lambda reuses this composition's focus manager.
    val focusManager = LocalFocusManager.current // Get the focus manager
    val modifier = Modifier
        .fillMaxSize()
        .background(
            colorResource(
                id = R.color.products_bg_color
            )
        )
        .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 40.dp)
        .onKeyEvent { keyEvent: KeyEvent ->
            if (keyEvent.isShiftPressed && keyEvent.key == Key.Tab && keyEvent.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
                // Handles only the key-down of Shift+Tab, so the key-up of the same press cannot
                // move focus a second time. Returning true consumes the event, and false leaves
                // every other key to other handlers.
                focusManager.moveFocus(FocusDirection.Previous)
                true
            } else {
                false
            }
        }
    Column(modifier = modifier) {
        // The header stays fixed above the Box, so only the lazy column below it scrolls.
        HeaderView(navHostController)
        Box(modifier = Modifier.fillMaxSize()) {

            val lazyState = rememberLazyListState()
            // Becomes true once the header item, at index 0, has scrolled off the top. For
            // example, an index of 1 shows the button and 0 hides it.
            val showScrollToTopButton by rememberUpdatedState(lazyState.firstVisibleItemIndex > 0)

            LazyColumn (modifier = Modifier.fillMaxSize(), state = lazyState) {

                item {
                    CasesHeaderItem(
                        expanded,
                        search,
                        focusManager,
                        context,
                        viewModel,
                        listItemsFromApi,
                        displayedItems,
                        currentIndex,
                        isFirstComposition
                    )
                }

                item {
                    // Every list entry goes into a single lazy item, with 5 passed as the page
                    // size.
                    CasesListItems(
                        enableCardList,
                        displayedItems,
                        5,
                        currentIndex,
                        isPaginationLoading,
                        lazyState,
                        isFirstComposition,
                        isLoading,
                        isSelected
                    )
                }
            }

            // Drawn after the LazyColumn in the same Box, so the button sits on top of the list.
            if (showScrollToTopButton) {
                ScrollToTopButton(lazyState)
            }
        }
    }
}
@Composable
fun ScrollToTopButton(lazyListState: LazyListState) {
    // The scope is tied to this composable, so a scroll still running is cancelled when the button
    // leaves composition.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize()) {
        FloatingActionButton(
            onClick = {
                scope.launch {
                    scrollToTop(lazyListState)
                }
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 24.dp, bottom = 60.dp),
            shape = CircleShape,
            containerColor = colorResource(id = R.color.switch_blue),
            contentColor = Color.White,
        ) {
            scrollToTopIcon()
        }
    }
}

@Composable
fun scrollToTopIcon() {
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Scroll to top")
}

fun loadMoreItems(
    fullList: List<Cases>,
    displayedItems: List<Cases>,
    threshold: Int,
    currentIndex: Int,
    onItemsLoaded: (List<Cases>, Int) -> Unit
) {
    // The end is clamped to the list size, so the last page may be short. For example, with 12
    // cases, currentIndex 10 and threshold 5, nextIndex 15 becomes 12, two items are taken, and 12
    // is reported. currentIndex must not exceed fullList.size, or subList throws.
    val nextIndex = currentIndex + threshold
    val newItems = fullList.subList(currentIndex, nextIndex.coerceAtMost(fullList.size))

    // Builds a new list instead of changing displayedItems, so the caller can store the result as
    // new state.
    val updatedDisplayedItems = displayedItems + newItems
    onItemsLoaded(updatedDisplayedItems, currentIndex + newItems.size)
}
