/*
 * Immutable id-value string pair, shaped just like Components but kept as a separate type.
 */
package com.adobe.ultimatesuccess.model

data class ConsoleBuild(
    val id: String,
    val value: String,
)
