/*
 * Hosts a Compose navigation graph with four destinations. It starts on the profile, and one saved
 * URL is shared between the About route and the static page route.
 */
package com.adobe.ultimatesuccess.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.adobe.ultimatesuccess.bottom_navigation.navigation.NavItem
import com.adobe.ultimatesuccess.composeUI.AboutScreen
import com.adobe.ultimatesuccess.composeUI.ProfileScreen
import com.adobe.ultimatesuccess.composeUI.Web
import com.adobe.ultimatesuccess.composeUI.WebViewForUrls
import com.adobe.ultimatesuccess.ui.theme.UltimateSuccessTheme

/**
 * Opened from the header's profile badge: the profile, About, the account page and About's
 * static pages. AboutScreen hands the page to open through updateUrl before it navigates to
 * "StaticUrls", which reads it back.
 */
class ProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            UltimateSuccessTheme {
                val navController = rememberNavController()
                // Held above NavHost, so About's callback and the StaticUrls route see the same
                // value. rememberSaveable keeps it across activity recreation, so a static page
                // reopens with its URL after rotation. It holds an empty string until About sets
                // it.
                var staticUrl by rememberSaveable { mutableStateOf("") }
                NavHost(navController = navController, startDestination = NavItem.Profile.path) {
                    composable(NavItem.Profile.path) {
                        ProfileScreen(navController)
                    }
                    composable(NavItem.About.path) {
                        AboutScreen(navController) { staticUrl = it }
                    }
                    // This route passes only the nav controller; unlike StaticUrls, it takes no
                    // URL from this activity.
                    composable("UpdateProfileInfo") {
                        Web(navController)
                    }
                    composable("StaticUrls") {
                        WebViewForUrls(navController, staticUrl)
                    }
                }
            }
        }
    }
}
