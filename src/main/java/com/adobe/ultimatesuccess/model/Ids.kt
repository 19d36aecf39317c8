/*
 * Pairs an organization id with its source, both kept as plain strings.
 */
package com.adobe.ultimatesuccess.model

data class Ids (
    val orgId: String,
    val orgSource: String
)
