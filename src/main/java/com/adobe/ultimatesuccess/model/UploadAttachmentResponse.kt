/*
 * Wraps a single Attachment, the only field of this response.
 */
package com.adobe.ultimatesuccess.model

data class UploadAttachmentResponse(

    val attachment : Attachment
)
