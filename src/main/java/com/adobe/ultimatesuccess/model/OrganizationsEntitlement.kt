/*
 * Pairs an array of product entitlements with the organization's Ids object.
 */
package com.adobe.ultimatesuccess.model

data class OrganizationsEntitlement(val product_entitlements:Array<ProductEntitlements>, val ids:Ids)
