/*
 * Immutable pair of an id and a string value, compared field by field.
 */
package com.adobe.ultimatesuccess.model

data class Environments (
    val id: String,
    val value: String )
