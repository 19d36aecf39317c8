/*
 * Carries a guid and activityType, plus an error array that is nullable and may be absent.
 */
package com.adobe.ultimatesuccess.model

data class CustomerNoteResponseModel(
    val guid: String,
    val activityType: String,
    val error:Array<ErrorModel>?
)
