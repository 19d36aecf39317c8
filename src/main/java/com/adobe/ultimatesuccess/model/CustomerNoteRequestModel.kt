/*
 * Bundles org, contact, id, regarding and orgSource strings with one nested CustomerNote holding
 * the description text.
 */
package com.adobe.ultimatesuccess.model

data class CustomerNoteRequestModel(
    val orgId : String,
    val contactRengaId: String,
    val id : String,
    val regarding : String,
    val customerNote: CustomerNote,
    val orgSource : String,
)
