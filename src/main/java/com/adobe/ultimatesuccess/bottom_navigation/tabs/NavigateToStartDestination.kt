package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import kotlin.jvm.internal.Lambda

// Navigation options that pop up to the start destination of the NavHostController
class NavigateToStartDestination(private val navHostController: NavHostController) :
    Lambda<Unit>(1),
    Function1<NavOptionsBuilder, Unit> {
    override operator fun invoke(navOptionsBuilder: NavOptionsBuilder) {
        // Retrieve the start destination route from the NavHostController's graph
        val startDestinationRoute = navHostController.graph.startDestinationRoute
        // If the start destination route is not null, set up the popUpTo with saveState
        startDestinationRoute?.let {
            // Popping to the start destination keeps one root on the back stack; with no start
            // route nothing is popped, but single-top and restore still apply.
            navOptionsBuilder.popUpTo(route = it, popUpToBuilder = PopUpToSaveState)
        }
        // Set up launchSingleTop and restoreState properties in NavOptionsBuilder
        navOptionsBuilder.launchSingleTop = true
        navOptionsBuilder.restoreState = true
    }
}
