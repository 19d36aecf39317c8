package com.adobe.ultimatesuccess.bottom_navigation.navigation

// The NavPath enum defines the various navigation paths used in the app.
enum class NavPath { HOME, CONTACT, CASES, STATUS, PROFILE, ABOUT, WEB_VIEWS, WEB_STATIC_URLS }
