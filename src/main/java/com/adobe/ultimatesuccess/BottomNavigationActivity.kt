package com.adobe.ultimatesuccess

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.adobe.ultimatesuccess.bottom_navigation.MainScreen

/**
 * The tab shell the app opens after sign-in. The extra "caseRefresh" (sent when coming back from
 * a case) opens it on the Cases tab.
 */
class BottomNavigationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val caseRefresh = intent.getBooleanExtra("caseRefresh", false)
        setContent {
            MainScreen(caseRefresh)
        }
    }
}
