/*
 * Fixed strings for login analytics: a page name and event labels for login outcomes, sign-up
 * prompts and the normal, social and SSO login paths.
 */
package com.adobe.creativesdk.foundation.internal.analytics

object LoginAnalyticsConstants {
    const val UME_PAGE = "UME PAGE"

    const val NORMAL_LOGIN_FAIL = "Login Failure"
    const val NORMAL_LOGIN_SUCCESS = "Login Success"
    const val SIGN_UP_PAGE_INIT_EVENT = "promptForSignUp : Sign up page initiated"
    const val SIGN_UP_PAGE_INFO_NEEDED = "promptForSignUp : info needed"
    const val NORMAL_LOGIN_SUCCESS_CONTINUABLE = "Login Success after continuable error"
    const val NORMAL_LOGIN_CLOSE_BUTTON_PRESSED = "Close button pressed"

    const val NORMAL_LOGIN_ERROR_EVENT = "Normal Login Error"
    const val SOCIAL_RECOVERABLE_ERROR_EVENT = "SocialLogin Recoverable Error"
    const val NORMAL_LOGIN_EVENT = "Normal Login Event"
    /**
     * These two values end in a colon and a space, so text can be added after them.
     */
    const val SOCIAL_LOGIN_EVENT = "Social Login Event : "
    const val SSO_LOGIN_EVENT = "SSO Login Event : "
}
