/*
 * Describes one case record; most text fields are nullable, while numeric codes, the admin and the
 * license and reference fields are non-null.
 */
package com.adobe.ultimatesuccess.model

/**
 * Each Int code is paired with a nullable display-text field.
 */
data class Cases(
    val caseId: String?,
    val guid: String?,
    val title: String?,
    val recordType: String?,
    val typeCode: Int,
    val typeCodeText: String?,
    val productCode: String?,
    val productName: String?,
    val isEscalated: Boolean?,
    val statusText: String?,
    val status: Int,
    val statusReason: Int,
    val statusReasonText: String?,
    val createdOn: String?,
    val lastModified: String?,
    val priorityCode: Int,
    val priorityText: String?,
    val admin: Admin,
    val licenseId: String,
    val referenceId: String,
    val entitledProduct: String
)
