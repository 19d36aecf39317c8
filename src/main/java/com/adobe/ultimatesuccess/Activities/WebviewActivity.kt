/*
 * Shows a Compose screen that reads a redirection URL and a community flag from the launching
 * intent and passes them to SubscribeButtonView, the only destination of its navigation graph.
 */
package com.adobe.ultimatesuccess.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class WebviewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // REDIRECTION_URL is required: the !! throws a NullPointerException if the launching
            // intent lacks it.
            val redirectionUrl = intent.getStringExtra("REDIRECTION_URL")!!
            // Defaults to false when absent, which selects the non-community client id downstream.
            val isFromCommunity = intent.getBooleanExtra("IS_FROM_COMMUNITY", false)

            val navController = rememberNavController()
            NavHost(navController = navController, startDestination = "experience") {
                composable("experience") {
                    SubscribeButtonView(navController,redirectionUrl,isFromCommunity)
                }
            }
        }
    }
}
