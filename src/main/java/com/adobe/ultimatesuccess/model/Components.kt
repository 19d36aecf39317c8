/*
 * Immutable id-value string pair, with equals, hashCode and copy generated by the data class.
 */
package com.adobe.ultimatesuccess.model

data class Components(
    val id: String,
    val value: String
)
