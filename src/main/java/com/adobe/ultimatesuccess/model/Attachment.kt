/*
 * Holds one attachment's metadata as read-only properties, including its size, uploader, direction
 * and malicious flags.
 */
package com.adobe.ultimatesuccess.model

data class Attachment(
    val attachmentId: String,
    val fileName: String,
    val createdOn: String,
    val size: Int,
    val createdBy: UploadCreatedBy,
    val direction: String,
    val isMalicious: String,
    val malicious: Boolean
)
