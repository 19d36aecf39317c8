package com.adobe.ultimatesuccess.bottom_navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController

import com.adobe.ultimatesuccess.viewmodel.ContactViewModel

// MainScreen is the main composable that sets up the Scaffold with a bottom navigation bar and navigation screens.
@Composable
// caseRefresh is a boolean flag that indicates whether the case list should be refreshed or not.
fun MainScreen( caseRefresh: Boolean) {
    // Initialize the navigation controller and ContactViewModel for managing state and navigation.
    val navController = rememberNavController()
    // viewModel() keeps this instance across recompositions within the owning ViewModelStoreOwner.
    // The bottom bar and NavigationScreens both get this same object, so they share contact state
    // instead of each creating its own.
    val contactModel = viewModel<ContactViewModel>()
    // Scaffold provides the structure for the UI with a bottom navigation bar.
    Scaffold(
        bottomBar = {
            BottomAppBar {
                // BottomNavigationBar handles the navigation items at the bottom of the screen.
                BottomNavigationBar(navController, contactModel)
            }
        })
    // Call NavigationScreens to handle screen navigation based on the current route. The inner
    // padding keeps the screens' ends above the bar.
    { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) { NavigationScreens(navController, contactModel, caseRefresh) }
    }
}
