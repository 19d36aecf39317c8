/*
 * Gson maps the snake_case keys access_token, token_type and expires_in onto these camelCase
 * fields, with expiresIn parsed as an Int.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

data class StatusProductAccessToken(
        @SerializedName("access_token")
        val accessToken : String,
        @SerializedName("token_type")
        val tokenType : String,
        @SerializedName("expires_in")
        val expiresIn : Int
)
