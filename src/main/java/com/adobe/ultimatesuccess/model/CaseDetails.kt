/*
 * Holds one support case as a flat immutable record of identifiers, text, product and impact codes
 * paired with display text, status, priority, contact details, the admin and assigned agent, and
 * nullable arrays of cc addresses and errors.
 */
package com.adobe.ultimatesuccess.model

/**
 * The generated equals and hashCode compare the two array properties by reference, so two
 * instances whose arrays hold equal contents are still unequal.
 */
data class CaseDetails(
  val caseId: String,
  val guid: String,
  val title: String,
  val description: String,
  val orgId: String,
  val recordType: String,
  val typeCode: Int,
  val typeCodeText: String,
  val productCode: String,
  val productName: String,
  val productFamilyCode: Int,
  val productFamilyName: String,
  val impactCode: Int,
  val impactCodeText: String,
  val canReopen: Boolean,
  val isEscalated: Boolean,
  val email: String,
  val ccEmailList: Array<String>?,
  val phone: String,
  val workingHoursStart: String,
  val workingHoursEnd: String,
  val timezone: Int,
  val status: Int,
  val statusText: String,
  val statusReason: Int,
  val statusReasonText: String,
  val createdOn: String,
  val lastModified: String,
  val closedDate: String,
  val priorityCode: Int,
  val priorityText: String,
  val admin: Admin,
  val agentAssigned: AssignedAgent,
  val isEscalationAllowed: String,
  val licenseId: String,
  val referenceId: String,
  val entitledProduct: String,
  val error: Array<ErrorModel>?
)
