package com.adobe.ultimatesuccess.bottom_navigation.navigation

// The NavTitle object holds constant string titles used for navigation items in the app.
object NavTitle {

    // Constant title for the "Web" screen.
    const val WEB_VIEWS = "Web"

    // Constant title for the "WebStaticUrls" screen.
    const val WEB_STATIC_URLS = "WebStaticUrls"

    // Constant title for the "About" screen.
    const val ABOUT = "About"

    // Constant title for the "Profile" screen.
    const val PROFILE = "Profile"

    // Constant title for the "Home" screen.
    const val HOME = "Home"

    // Constant title for the "Contact" screen.
    const val CONTACT = "Contact"

    // Constant title for the "Cases" screen.
    const val CASES = "Cases"

    // Constant title for the "Status" screen.
    const val STATUS = "Status"
}
