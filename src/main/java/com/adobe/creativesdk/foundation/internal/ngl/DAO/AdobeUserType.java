package com.adobe.creativesdk.foundation.internal.ngl.DAO;

/**
 * Adobe account types as NGL and IMS name them (userProfile.accountType).
 */
public enum AdobeUserType {
    ADOBE_USER_TYPE_1("type1"),
    ADOBE_USER_TYPE_2("type2"),
    ADOBE_USER_TYPE_2E("type2e"),
    ADOBE_USER_TYPE_3("type3");

    private final String value;

    AdobeUserType(String value) {
        this.value = value;
    }

    /** The type for an account type name, ignoring case, or null when the name is unknown. */
    public static AdobeUserType fromString(String accountType) {
        for (AdobeUserType type : values()) {
            if (type.value.equalsIgnoreCase(accountType)) {
                return type;
            }
        }
        return null;
    }
}
