/*
 * Names the person in a CustomerNotes createdBy field by first name, last name and rengaId.
 */
package com.adobe.ultimatesuccess.model

data class CreatedBy(
    val firstName: String,
    val lastName: String,
    val rengaId: String,
)
