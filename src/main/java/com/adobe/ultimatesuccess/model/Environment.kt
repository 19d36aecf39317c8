/*
 * Gson model of an environment, where each annotation binds the matching JSON key and service
 * regions arrive as a string list.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class Environment (
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("serviceRegions")
    val serviceRegions: List<String>
)
