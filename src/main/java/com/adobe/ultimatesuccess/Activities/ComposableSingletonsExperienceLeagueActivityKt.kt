/*
 * Holds a composable lambda that builds a one-route navigation graph whose start and only
 * destination, "experience", renders ExperienceLeague.
 */
package com.adobe.ultimatesuccess.Activities

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

internal object ComposableSingletonsExperienceLeagueActivityKt {

    //NavHost with the single "experience" destination, which shows ExperienceLeague
    val experienceNavHost: @Composable () -> Unit = @Composable {
        // Remembered so the same controller and back stack survive recomposition.
        val experienceLeague_navController = rememberNavController()
        NavHost(navController = experienceLeague_navController, startDestination = "experience") {
            composable("experience") {
                // Receives the controller that owns this graph.
                ExperienceLeague(experienceLeague_navController)
            }
        }
    }
}
