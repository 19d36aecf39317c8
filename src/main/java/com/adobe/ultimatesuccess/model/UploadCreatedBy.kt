/*
 * Holds the full, first and last names together with rengaId.
 */
package com.adobe.ultimatesuccess.model

data class UploadCreatedBy(

    val fullName : String,
    val firstName : String,
    val lastName : String,
    val rengaId : String
)
