/*
 * Holds a process-wide personalized-offer flag that callers set directly; isOfferPersonalized
 * reports it, treating an unset value as false, and the private lookup reads the "paymentConfig"
 * object from ConfigManager's config.
 */
package com.adobe.creativesdk.foundation.paywall

import android.content.Context
import com.adobe.creativesdk.foundation.internal.ConfigManager
import com.google.gson.JsonObject

object PaywallConfig {
    var personalizedOffer: Boolean? = null

    private fun getPaymentConfigJson(context: Context): JsonObject? {
        val configInstance = ConfigManager.getInstance(context)
        val jsonObject = configInstance.getConfig(context)
        return jsonObject?.getAsJsonObject("paymentConfig")
    }

    fun isOfferPersonalized(context: Context): Boolean {
        return personalizedOffer ?: false
    }
}
