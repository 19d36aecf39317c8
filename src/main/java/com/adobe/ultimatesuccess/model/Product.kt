/*
 * Records one product within an incident's products list: its start and end values, status,
 * severity, history entries, id and name.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads each field from the JSON key of the same name, and the two time fields stay unparsed
 * strings.
 */
data class Product(@SerializedName("startedOn") val startedOn: String, @SerializedName("endedOn") val endedOn: String,
                   @SerializedName("status") val status: String, @SerializedName("severity") val severity: String,
                   @SerializedName("history") val history: List<History>, @SerializedName("id") val id: String,
                   @SerializedName("name") val name: String)
