/*
 * Wraps one description string, which CustomerNoteRequestModel nests as its customerNote field.
 */
package com.adobe.ultimatesuccess.model

data class CustomerNote(
    val description: String
)
