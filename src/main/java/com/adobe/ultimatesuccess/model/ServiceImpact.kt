/*
 * Gson reads the productOfferings and productServices JSON arrays into two separate string lists.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class ServiceImpact(
    @SerializedName("productOfferings")
    val productOfferings : List<String>,
    @SerializedName("productServices")
    val productServices : List<String>
)
