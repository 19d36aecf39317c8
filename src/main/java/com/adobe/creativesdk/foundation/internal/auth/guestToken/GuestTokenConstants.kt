/*
 * Groups the string constants for guest token handling: the identity service hosts and token check
 * path, request and response field names, and the keys of the shared preferences file. The sealed
 * class only namespaces its nested objects.
 */
package com.adobe.creativesdk.foundation.internal.auth.guestToken

sealed class GuestTokenConstants {

    object ApiEndpoint {
        const val IMS_HOST_URL_PROD = "https://adobeid-na1.services.adobe.com"

        const val IMS_HOST_URL_STAGE = "https://adobeid-na1-stg1.services.adobe.com"

        const val IMS_CHECK_TOKEN_PATH = "/ims/check/v6/token"
    }

    object ApiKeys {
        const val GDS = "gds"
        const val SET_COOKIES = "set-cookie"
        const val ACCESS_TOKEN = "access_token"
        const val ACCESS_TOKEN_EXPIRY = "expires_in"
        const val CLIENT_ID = "client_id"
        const val COOKIE = "Cookie"
        const val REFERER = "Referer"
        const val ORIGIN = "Origin"
        const val GUEST_ALLOWED = "guest_allowed"
        const val MAX_AGE = "Max-Age"
        const val SCOPE = "scope"
    }

    object SharedPrefKeys {
        const val FILE_NAME = "guest_token_encrypted_prefs"
        const val GDS = "guest_device_token"
        const val GDS_EXPIRY = "guest_device_expire_time"
        /**
         * Same strings as the matching ApiKeys entries, kept as separate constants for the stored
         * values.
         */
        const val ACCESS_TOKEN = "access_token"
        const val ACCESS_TOKEN_EXPIRY = "expires_in"
    }

}
