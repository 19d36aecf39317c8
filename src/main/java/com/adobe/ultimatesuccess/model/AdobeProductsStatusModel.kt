/*
 * Wraps the incidents list read by Gson from the "incidents" key.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class AdobeProductsStatusModel(
    @SerializedName("incidents") val incidents: List<Incident>
)
