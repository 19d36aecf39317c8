/*
 * One note entry whose fields are all strings except createdBy, which holds a CreatedBy person.
 */
package com.adobe.ultimatesuccess.model

data class CustomerNotes(
    val guid: String,
    val createdBy: CreatedBy,
    val createdOn: String,
    val description: String,
    val direction: String,
    val type: String,
)
