/*
 * Wraps one Entitlement, the element type of OrganizationsEntitlement's product_entitlements
 * array.
 */
package com.adobe.ultimatesuccess.model

data class ProductEntitlements(val entitlement: Entitlement)
