/*
 * Gson fills id, name and the serviceEnvironments string list from JSON keys with identical names.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class Service(
    @SerializedName("id")
    val id : String,
    @SerializedName("name")
    val name : String,
    @SerializedName("serviceEnvironments")
    val serviceEnvironments : List<String>
)
