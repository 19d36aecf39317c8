/*
 * Holds two String identifiers for a created case: caseId and guid.
 */
package com.adobe.ultimatesuccess.model

data class CaseCreationResponseModel(
    val caseId: String,
    val guid: String
)
