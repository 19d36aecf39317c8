package com.adobe.ultimatesuccess

import androidx.activity.ComponentActivity

/**
 * Where sign-in goes on; an empty shell until the tab-shell issue's BottomNavigationActivity
 * replaces it.
 */
class BottomNavigationActivity : ComponentActivity()
