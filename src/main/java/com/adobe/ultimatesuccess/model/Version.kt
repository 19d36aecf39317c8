package com.adobe.ultimatesuccess.model

/**
 * Same shape as ServerBuild and Project: one choice of a product details dropdown.
 */
data class Version (
    val id: String,
    val value: String
    )
