/*
 * Holds one entitlement's product, license, instance, contract and reference identifiers plus its
 * support entitlements.
 */
package com.adobe.ultimatesuccess.model

data class Entitlement (
    val productCode: String,
    val licenseId: String,
    val instanceId: String,
    val contractId: String,
    val referenceId: String,
    val support_entitlements: Array<SupportEntitlements>
)
