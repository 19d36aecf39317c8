/*
 * Describes a cloud and the products it includes.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName annotations fix the Gson keys even if the properties are renamed.
 */
data class Cloud(    @SerializedName("id")
                     val id:String,
                     @SerializedName("name")
                     val name:String,
                     @SerializedName("cloudProducts")
                     val cloudProducts: List<String>)
