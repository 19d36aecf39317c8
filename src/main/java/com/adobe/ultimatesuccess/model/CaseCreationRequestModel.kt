/*
 * Gathers the values needed to create a support case; the priority, channel, type, impact and
 * timezone values are Ints.
 */
package com.adobe.ultimatesuccess.model

data class CaseCreationRequestModel(
    val title: String,
    val contactRengaId: String,
    val orgId: String,
    val description: String,
    val priorityCode: Int,
    val language: String,
    val productCode: String,
    val channelCode: Int,
    val typeCode: Int,
    val impactCode: Int,
    val email: String,
    val ccEmailList: Array<String>?,
    val instanceUrl: String,
    val phone: String,
    val timezone: Int,
    val workingHoursStart: String,
    val workingHoursEnd: String,
    val licenseId: String,
    val productMetadata: ProductMetaData
)
