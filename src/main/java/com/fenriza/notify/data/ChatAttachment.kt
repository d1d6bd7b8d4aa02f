/*
 * Immutable value holding one chat attachment's kind, URLs, file metadata and optional pixel
 * dimensions.
 */
package com.fenriza.notify.data

data class ChatAttachment(
    val kind: String,
    val url: String,
    val previewUrl: String?,
    val fileName: String?,
    val contentType: String?,
    val width: Int?,
    val height: Int?,
)
