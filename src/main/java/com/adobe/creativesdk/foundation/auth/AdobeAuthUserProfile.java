/*
 * Holds the profile in protected fields and has no setters, so only subclasses or code in this
 * package can fill it. Several fields have no getter at all. The getters return fields as they are
 * stored: a field that was never set gives null, or false for the two booleans. A list comes back
 * as the stored reference and not a copy.
 */
package com.adobe.creativesdk.foundation.auth;

import org.json.JSONArray;

import java.util.List;

/**
 * The signed-in user's profile, as the identity service gives it.
 */
public class AdobeAuthUserProfile {
    protected String adobeID;
    protected String authID;
    protected String displayName;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected boolean emailVerified;
    protected String description;
    protected boolean isEnterprise;
    protected String countryCode;
    protected String accountType;
    protected JSONArray roles;
    protected String ownerOrg;
    protected List<String> tags;
    protected List<String> preferredLanguages;

    public String getAdobeID() {
        return adobeID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEnterprise() {
        return isEnterprise;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getOwnerOrg() {
        return ownerOrg;
    }

    /**
     * A caller that changes this list changes the profile's own list.
     */
    public List<String> getPreferredLanguages() {
        return preferredLanguages;
    }
}
