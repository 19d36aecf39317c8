/*
 * Draws one NavigationBarItem per tab in a full-width row and highlights the item whose list index
 * equals the view model's selected index. A click stores that index and then navigates to the
 * tab's route.
 */
package com.adobe.ultimatesuccess.bottom_navigation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.navigation.NavItem
import com.adobe.ultimatesuccess.bottom_navigation.tabs.NavigateToStartDestination
import com.adobe.ultimatesuccess.viewmodel.ContactViewModel

/**
 * The four tabs, Home 0, Contact 1, Cases 2 and Status 3. The selected index lives in the shared
 * ContactViewModel, so screens that switch tabs themselves keep the bar in step.
 */
@Composable
fun BottomNavigationBar(navController: NavHostController, viewModel: ContactViewModel) {
    // The position in this list is the tab index stored in the view model, so reordering the list
    // changes which tab each stored index selects.
    val items = listOf(
        NavItem.Home to R.drawable.home_icon,
        NavItem.Contact to R.drawable.contact_icon,
        NavItem.Cases to R.drawable.cases_icon,
        NavItem.Status to R.drawable.status_icon
    )
    Row(modifier = Modifier.fillMaxWidth()) {
        // The index is written before navigating, so the highlight moves on the same click even if
        // the destination never sets it. Icons carry no content description; the label text stands
        // for them.
        items.forEachIndexed { index, (item, icon) ->
            NavigationBarItem(
                selected = viewModel.selectedIndex == index,
                onClick = {
                    viewModel.updateSelectedIndex(index)
                    navController.navigate(item.path, NavigateToStartDestination(navController))
                },
                icon = { Icon(painter = painterResource(icon), contentDescription = null) },
                label = { Text(item.title) }
            )
        }
    }
}
