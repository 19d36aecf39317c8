/*
 * Groups scope names as public static final string constants; the class is abstract and declares
 * nothing else.
 */
package com.adobe.creativesdk.foundation.auth;

public abstract class AdobeClientScope {

    /**
     * These two values are dotted paths under additional_info, unlike the single-word scopes
     * below.
     */
    public static final String ROLES = "additional_info.roles";
    public static final String OWNER_ORG = "additional_info.ownerOrg";

    public static final String ACCOUNT_CLUSTER_READ = "account_cluster.read";

    public static final String TK_PLATFORM_SYNC = "tk_platform_sync";
    public static final String TK_PLATFORM = "tk_platform";

    public static final String PROFILE = "profile";
    public static final String EMAIL = "email";

    public static final String ADDRESS = "address";
}
