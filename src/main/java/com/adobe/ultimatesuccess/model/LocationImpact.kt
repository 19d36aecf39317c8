/*
 * Holds two string lists that Gson reads from the JSON keys serviceEnvironments and
 * serviceRegions.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class LocationImpact(@SerializedName("serviceEnvironments") val serviceEnvironments: List<String>,
                          @SerializedName("serviceRegions") val serviceRegions: List<String>)
