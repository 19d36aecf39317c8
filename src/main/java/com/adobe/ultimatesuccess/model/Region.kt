/*
 * Record of a JSON object's "id" and "name", filled by Gson.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class Region(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String
)
