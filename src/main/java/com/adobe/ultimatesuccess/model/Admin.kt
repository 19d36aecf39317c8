/*
 * Immutable holder for an admin's first name, last name and rengaId.
 */
package com.adobe.ultimatesuccess.model

data class Admin(
    val firstName: String,
    val lastName: String,
    val rengaId: String
)
