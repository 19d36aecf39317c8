package com.adobe.creativesdk.foundation.auth;

/**
 * Describes the theme for the authentication session
 */
public enum AdobeAuthSessionTheme {
    /**
     * These ints must match the switch cases in getInstance, or round trips break.
     */
    AUTH_SESSION_THEME_LIGHT(1),
    AUTH_SESSION_THEME_DARK(2),
    AUTH_SESSION_THEME_NOT_SPECIFIED(3);

    /** the int value of the theme*/
    private final int value;

    /**
     * Instantiates an authentication session theme
     * @param value the value
     */
    AdobeAuthSessionTheme(int value) {
        this.value = value;
    }

    /**
     * Gets the int value
     * @return the int value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Gets the theme for intValue
     * @param intValue the int value
     * @return the theme
     */
    public static AdobeAuthSessionTheme getInstance(int intValue) {
        switch (intValue) {
            case 1: return AUTH_SESSION_THEME_LIGHT;
            case 2: return AUTH_SESSION_THEME_DARK;
            // Any value other than 1 or 2, including 3, falls back to NOT_SPECIFIED, so this never
            // returns null.
            default: return AUTH_SESSION_THEME_NOT_SPECIFIED;
        }
    }

}
