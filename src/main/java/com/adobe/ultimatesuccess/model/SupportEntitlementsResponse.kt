/*
 * Wraps an OrganizationsEntitlement array; data-class equality compares array references, not
 * contents.
 */
package com.adobe.ultimatesuccess.model

data class SupportEntitlementsResponse(

    val orgs : Array<OrganizationsEntitlement>
)
