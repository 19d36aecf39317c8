/*
 * Pairs one Entitlement with a product name as an immutable value.
 */
package com.adobe.ultimatesuccess.model

data class ProductEntitlementsWithProductName(
    val productName: String,
    val entitlement:Entitlement
)
