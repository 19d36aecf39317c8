package com.adobe.creativesdk.foundation.adobeinternal.auth;

/**
 * Parameters of a sign-in through a social identity provider.
 */
public class AdobeSocialLoginParams {
    /** The social identity providers a user can sign in with. */
    public enum SocialProvider {
        FACEBOOK,
        APPLE,
        GOOGLE,
        MICROSOFT,
        LINE
    }
}
