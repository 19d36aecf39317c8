/*
 * Gson model of one history message, where every field is bound through a SerializedName key
 * identical to its property name, so renaming a Kotlin property keeps the JSON mapping unchanged.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

/**
 * Message time stays a raw string and impacts are nested objects, while equality and copy cover
 * all fourteen fields.
 */
data class History (
    @SerializedName("id")
    val id: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("messageType")
    val messageType: String,
    @SerializedName("messageTime")
    val messageTime: String,
    @SerializedName("severity")
    val severity: String,
    @SerializedName("customerImpact")
    val customerImpact: String,
    @SerializedName("operationsImpact")
    val operationsImpact: String,
    @SerializedName("messageToken")
    val messageToken: String,
    @SerializedName("titleToken")
    val titleToken: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("serviceImpact")
    val serviceImpact: ServiceImpact,
    @SerializedName("locationImpact")
    val locationImpact: LocationImpact,
    @SerializedName("showEnvironment")
    val showEnvironment: Boolean
)
