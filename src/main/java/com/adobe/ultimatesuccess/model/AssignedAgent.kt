/*
 * Holds an agent's names and email; fullName is stored independently.
 */
package com.adobe.ultimatesuccess.model

data class AssignedAgent(
    val firstName: String,
    val lastName: String,
    val fullName: String,
    val emailId: String
)
