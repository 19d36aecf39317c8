/*
 * Holds one code paired with its value string, both non-null.
 */
package com.adobe.ultimatesuccess.model

data class SupportEntitlements(

    val code : String,
    val value : String
)
