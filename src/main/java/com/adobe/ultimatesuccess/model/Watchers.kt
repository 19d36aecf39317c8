/*
 * Only ccEmailList is mutable and nullable; array equality compares references.
 */
package com.adobe.ultimatesuccess.model

data class Watchers(
    val caseId : String,
    val contactRengaId : String,
    val orgId : String,
    val orgSource : String,
    var ccEmailList : Array<String>?
)
