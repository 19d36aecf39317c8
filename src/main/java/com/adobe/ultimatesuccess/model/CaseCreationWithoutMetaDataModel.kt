/*
 * Holds every field needed to create a support case as one immutable value: contact, organization,
 * product, priority, codes and working hours.
 */
package com.adobe.ultimatesuccess.model

/**
 * Only ccEmailList may be null; the generated equals and hashCode compare that array by reference,
 * not by contents.
 */
data class CaseCreationWithoutMetaDataModel(
    val title  : String ,
    val contactRengaId: String ,
    val orgId: String ,
    val description: String ,
    val priorityCode: Int,

    val language: String ,
    val productCode: String ,
    val channelCode: Int,
    val typeCode: Int,
    val impactCode: Int,

    val email: String ,
    val ccEmailList: Array<String>? ,
    val phone: String ,
    val timezone: Int,
    val workingHoursStart: String ,
    val workingHoursEnd: String,
    val licenseId: String
)
