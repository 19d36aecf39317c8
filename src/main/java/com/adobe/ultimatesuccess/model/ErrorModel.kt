/*
 * Record of a JSON "code" and nullable "message", filled by Gson.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class ErrorModel(
    @SerializedName("code")
    val code: String,
    @SerializedName("message")
    val message: String?
)
