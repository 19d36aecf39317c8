package com.adobe.creativesdk.foundation.auth.apprestrictions

/**
 * Adobe internal App Restriction Keys.
 */
internal object AdobeAppRestrictionKeys {

    /**
     * Sign up via SUSI has been disabled by admin. Default is false.
     */
    @JvmStatic
    val KEY_DISABLE_SIGNUP = AdobeAppRestriction("disable_sign_up", false)
    /**
     * Only users from this admin's org are allowed to login. Default is false.
     */
    @JvmStatic
    val KEY_ORG_USER_RESTRICTION = AdobeAppRestriction("org_users_only", false)
    /**
     * Social login buttons enabled by admin. Default is null.
     */
    @JvmStatic
    val KEY_ENABLED_SOCIAL_PROVIDERS = AdobeAppRestriction<String, List<CharSequence>?>("enabled_social_providers", null)
    /**
     * Domain to be used for enterprise sign in. Default is null.
     */
    @JvmStatic
    val KEY_LOGIN_DOMAIN = AdobeAppRestriction<String, String?>("login_domain", null)
}
