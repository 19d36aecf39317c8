/*
 * Builds the app's navigation graph. One NavHost maps each NavItem path, plus a literal
 * "inner-circle" route, to its screen composable, and gives Profile, About and inner-circle slide
 * transitions. The caseRefresh flag chooses the start destination and sets the selected index in
 * the shared ContactViewModel. A BackHandler reads that index and the controller's current route
 * to decide whether back switches to Home, pops a screen, or finishes the activity.
 */
package com.adobe.ultimatesuccess.bottom_navigation

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.adobe.ultimatesuccess.bottom_navigation.navigation.NavItem
import com.adobe.ultimatesuccess.bottom_navigation.tabs.CasesScreen
import com.adobe.ultimatesuccess.bottom_navigation.tabs.ContactScreen
import com.adobe.ultimatesuccess.bottom_navigation.tabs.HomeScreen
import com.adobe.ultimatesuccess.bottom_navigation.tabs.StatusScreen
import com.adobe.ultimatesuccess.composeUI.AboutScreen
import com.adobe.ultimatesuccess.composeUI.InnerCircleLoadUrls
import com.adobe.ultimatesuccess.composeUI.ProfileScreen
import com.adobe.ultimatesuccess.composeUI.Web
import com.adobe.ultimatesuccess.viewmodel.ContactViewModel

@Composable
fun NavigationScreens(navController: NavHostController, viewModel: ContactViewModel, caseRefresh: Boolean) {
    // On back from Home this context is cast to ComponentActivity, so the composable must be
    // hosted where LocalContext is one, or the cast throws.
    val context = LocalContext.current
    // Written only by updateUrls, which AboutScreen receives as a callback; being a plain local
    // rather than remembered state, it starts at null on each recomposition.
    var urls: String? = null

    fun updateUrls(element: String) {
        urls = element
    }

    // This runs on every recomposition while caseRefresh is true, not just once; the same flag
    // makes Cases the start destination below.
    if (caseRefresh) {
        viewModel.updateSelectedIndex(2)
    }

    // For example, caseRefresh true opens on NavItem.Cases.path and false on NavItem.Home.path.
    NavHost(navController, startDestination = if (caseRefresh) NavItem.Cases.path else NavItem.Home.path) {
        composable(route = NavItem.Home.path) {
            HomeScreen(navController, viewModel)
        }
        composable(route = NavItem.Contact.path) {
            ContactScreen(navController, viewModel)
        }
        composable(route = NavItem.Cases.path) {
            CasesScreen(navController)
        }
        composable(route = NavItem.Status.path) {
            StatusScreen(navController)
        }
        // Pushing slides in toward Start over 500 ms, and popping reverses direction toward End
        // over 400 ms.
        composable(
            route = NavItem.Profile.path,
            enterTransition = {
                slideIntoContainer(SlideDirection.Start, animationSpec = tween(500))
            },
            exitTransition = {
                slideOutOfContainer(SlideDirection.Start, animationSpec = tween(400))
            },
            popEnterTransition = {
                slideIntoContainer(SlideDirection.End, animationSpec = tween(400))
            },
            popExitTransition = {
                slideOutOfContainer(SlideDirection.End, animationSpec = tween(400))
            }
        ) {
            ProfileScreen(navController)
        }
        composable(
            route = NavItem.About.path,
            enterTransition = {
                slideIntoContainer(SlideDirection.Start, animationSpec = tween(500))
            },
            exitTransition = {
                slideOutOfContainer(SlideDirection.Start, animationSpec = tween(400))
            },
            popEnterTransition = {
                slideIntoContainer(SlideDirection.End, animationSpec = tween(400))
            },
            popExitTransition = {
                slideOutOfContainer(SlideDirection.End, animationSpec = tween(400))
            }
        ) {
            AboutScreen(navController, ::updateUrls)
        }
        // A template holding only one value yields NavItem.Web.path itself.
        composable(route = "${NavItem.Web.path}") {
            Web(navController)
        }
        // A literal route, so callers must navigate with exactly "inner-circle".
        composable(
            route = "inner-circle",
            enterTransition = {
                slideIntoContainer(SlideDirection.Start, animationSpec = tween(500))
            },
            exitTransition = {
                slideOutOfContainer(SlideDirection.Start, animationSpec = tween(400))
            },
            popEnterTransition = {
                slideIntoContainer(SlideDirection.End, animationSpec = tween(400))
            },
            popExitTransition = {
                slideOutOfContainer(SlideDirection.End, animationSpec = tween(400))
            }
        ) {
            InnerCircleLoadUrls(navController)
        }
    }

    // Back goes to the home tab first; on the home tab it closes the activity.
    BackHandler {
        // A non-zero index returns to the Home tab. Index 0 on a route other than Home, such as
        // Profile, pops once. Index 0 on Home closes the activity.
        if (viewModel.selectedIndex != 0) {
            viewModel.updateSelectedIndex(0)
            navController.navigate(NavItem.Home.path) {
                // Popping up to the start destination with saveState keeps the back stack shallow
                // while saving the popped screens' state for later restoring.
                navController.graph.startDestinationRoute?.let { route ->
                    popUpTo(route) {
                        saveState = true
                    }
                }
                // launchSingleTop stops a second Home entry from stacking if Home is already on
                // top, and restoreState brings back any state saved for it.
                launchSingleTop = true
                restoreState = true
            }
        } else if (navController.currentDestination?.route != NavItem.Home.path) {
            navController.popBackStack()
        } else {
            (context as ComponentActivity).finish()
        }
    }
}
