package com.adobe.ultimatesuccess.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class AccessRestrictedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is the AccessRestrictedPage composable; no other state is set up.
        setContent {
            AccessRestrictedPage()
        }
    }
}
