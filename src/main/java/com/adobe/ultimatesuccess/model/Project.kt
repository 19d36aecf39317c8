/*
 * Immutable pair of an id and a value string, compared by content.
 */
package com.adobe.ultimatesuccess.model

data class Project (
    val id : String,
    val value : String
)
