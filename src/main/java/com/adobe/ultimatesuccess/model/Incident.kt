/*
 * Models one incident decoded from JSON by Gson, linking its id to the products, clouds,
 * offerings, services, environments and regions it involves.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

/**
 * Each list property reads the JSON array under the key of the same name.
 */
data class Incident(@SerializedName("id") val id: String, @SerializedName("products") val products: List<Product>,
                    @SerializedName("clouds") val clouds: List<Cloud>,@SerializedName("offering") val offering: List<Offering>,
                    @SerializedName("services") val services: List<Service>,@SerializedName("environment") val environment: List<Environment>,
                    @SerializedName("region") val region: List<Region>)
