/*
 * Groups the org, case, reason and contact fields of an escalation request.
 */
package com.adobe.ultimatesuccess.model

data class CaseEscalationRequestModel(
    val orgId: String,
    val reasonCode: Int,
    val reasonSummary: String,
    val type: String,
    val caseId: String,
    val contactRengaId: String,
    val orgSource: String
)
