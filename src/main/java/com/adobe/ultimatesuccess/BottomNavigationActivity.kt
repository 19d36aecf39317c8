package com.adobe.ultimatesuccess

import androidx.activity.ComponentActivity

/**
 * Placeholder so the case screens' way back to the tab shell compiles on the cases branch; the
 * tab-shell issue's BottomNavigationActivity replaces it.
 */
class BottomNavigationActivity : ComponentActivity()
