package com.adobe.ultimatesuccess.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ExperienceLeagueActivity : ComponentActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The content is only this composable; no intent extras are read.
            ExpierienceLeagueTopComposable()
        }
    }
}
