/*
 * Holds an escalation result: a case id, a guid and an array of errors.
 */
package com.adobe.ultimatesuccess.model

data class CaseEscalationModel(
    val caseId: String, val guid: String, val error: Array<CaseEscalationErrorModel>
)
