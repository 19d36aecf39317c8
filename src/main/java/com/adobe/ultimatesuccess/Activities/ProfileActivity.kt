package com.adobe.ultimatesuccess.Activities

import androidx.activity.ComponentActivity

/**
 * Placeholder so the profile badges compile on the cases branch; the profile issue's
 * ProfileActivity replaces it.
 */
class ProfileActivity : ComponentActivity()
