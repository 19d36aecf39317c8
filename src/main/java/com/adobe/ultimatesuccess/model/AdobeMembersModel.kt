/*
 * Maps one JSON record of account and team contacts to Kotlin fields through Gson, using the
 * spaced keys given in each SerializedName annotation.
 */
package com.adobe.ultimatesuccess.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills every field by key; a key absent from the JSON can leave a field null despite its
 * non-null type.
 */
data class AdobeMembersModel(
    @SerializedName("Top Parent Name") val topParentName: String,
    @SerializedName("Top Parent ID") val topParentID: Int,
    @SerializedName("Account Name") val accountName: String,
    @SerializedName("Account ID") val accountID: String,
    @SerializedName("IMS ID") val imsID: String,
    @SerializedName("AE") val ae: String,
    @SerializedName("AE Email") val aeEmail: String,
    @SerializedName("CSM Name") val csmName: String,
    @SerializedName("CSM Email") val csmEmail: String,
    @SerializedName("CSM Manager") val csmManager: String,
    @SerializedName("TAM") val tam: String,
    @SerializedName("TAM Email") val tamEmail: String,
    @SerializedName("TAM Manager") val tamManager: String,
    @SerializedName("SSM") val ssm: String,
    @SerializedName("SSM Email") val ssmEmail: String,
    @SerializedName("TAD") val tad: String,
    @SerializedName("TAD Email") val tadEmail: String,
    @SerializedName("Geo") val geo: String,
    @SerializedName("Level") val level: String
)
