/*
 * Groups an array of CustomerNotes entries under a single guid and id pair.
 */
package com.adobe.ultimatesuccess.model

data class CustomerNotesModel(
    val guid: String,
    val id: String,
    val customerNotes: Array<CustomerNotes>
)
