/*
 * Fills in a user profile by giving setters that write straight into fields inherited from
 * AdobeAuthUserProfile, with no checks or conversion, so each call, null included, replaces the
 * earlier value.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.List;

import org.json.JSONArray;

public class AdobeAuthUserProfileImpl extends AdobeAuthUserProfile{
    public void setAdobeID(String adobeID) {
        this.adobeID = adobeID;
    }

    public void setAuthID(String authID) {
        this.authID = authID;
    }

    public void setDisplayName(String displayName) {
         this.displayName = displayName;
    }

    public void setFirstName(String firstName) {
         this.firstName = firstName;
    }

    public void setLastName(String lastName) {
         this.lastName = lastName;
    }

    public void setEmail(String email) {
         this.email = email;
    }

    public void setEmailVerified(boolean emailVerified) {
         this.emailVerified = emailVerified;
    }

    public void setDescription(String description) {
         this.description = description;
    }

    /**
     * The flag goes into the inherited isEnterprise field.
     */
    public void setEnterprise(boolean enterprise) {
         isEnterprise = enterprise;
    }

    /**
     * The argument is spelled countrycode, but the value lands in the inherited countryCode field.
     */
    public void setCountrycode(String countrycode) {
         countryCode = countrycode;
    }

    public void setAccountType(String accountType) {
         this.accountType = accountType;
    }

    /**
     * Keeps the caller's JSONArray itself rather than a copy, so later edits to that array show up
     * in this profile.
     */
    public void setRoles(JSONArray roles) {
         this.roles = roles;
    }

    public void setOwnerOrg(String ownerOrg) {
         this.ownerOrg = ownerOrg;
    }

    /**
     * The list reference is stored as given, so the caller and this profile share one list.
     */
    public void setTags(List<String> tags) {
         this.tags = tags;
    }

    public void setPreferredLanguages(List<String> preferredLanguages) {
         this.preferredLanguages = preferredLanguages;
    }
}
