package com.adobe.creativesdk.foundation.auth.apprestrictions

/**
 * Utility data class which defines the syntax for storing an App Restriction.
 */
internal data class AdobeAppRestriction<K, V>(val key: K, val defaultValue: V)
