/*
 * Holds a case id and guid together with an array of CaseEscalationErrorModel entries.
 */
package com.adobe.ultimatesuccess.model

data class CommonModel(
    val caseId: String,
    val guid: String,
    val error: Array<CaseEscalationErrorModel>
)
