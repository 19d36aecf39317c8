/*
 * Describes an offering by id and name, and lists its product services as strings.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class Offering(@SerializedName("id") val id: String,@SerializedName("name") val name: String,
                    @SerializedName("productServices") val productServices: List<String>)
