package com.adobe.ultimatesuccess.utils

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Support product names by product code, and the date display of the case screens.
 */
object Constant {
    /** Product codes a case can be opened for, with their display names. */
    val products: Map<String, String> = mapOf(
        "dx_aem_ams_support" to "Adobe Experience Manager Managed Services",
        "dx_aem_onprem" to "Adobe Experience Manager On-Premise",
        "dx_aem_cloud_support" to "Adobe Experience Manager as a Cloud Service",
        "dx_scene_7_support" to "Dynamic Media Classic",
        "dx_campaign_support" to "Adobe Campaign Managed Services",
        "dx_campaign_onprem" to "Adobe Campaign On-Premise",
        "dx_brand_portal_support" to "Experience Manager Assets Brand Portal",
        "dx_analytics_support" to "Adobe Analytics",
        "dx_target_support" to "Adobe Target",
        "marketo_engage_support" to "Marketo Engage"
    )

    fun getProductBasedOnCode(productCodeItem: String): String? = products[productCodeItem]

    /** An ISO-8601 time from the server, e.g. 2024-05-01T10:15:30Z, in the device's zone. */
    fun convertToLocalData(date: String): String =
        OffsetDateTime.parse(date).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.getDefault()))
}
