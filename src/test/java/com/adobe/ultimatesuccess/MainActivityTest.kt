/*
 * Launches MainActivity through the Compose rule and checks that the start screen shows the app
 * name, the login button text and the login help text, each looked up from string resources.
 */
package com.adobe.ultimatesuccess

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheLoginScreen() {
        val activity = compose.activity
        compose.onNodeWithText(activity.getString(R.string.app_name)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.login_btn_txt)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.login_help_txt)).assertIsDisplayed()
    }
}
