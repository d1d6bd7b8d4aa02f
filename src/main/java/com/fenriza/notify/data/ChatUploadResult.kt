/*
 * Pairs an uploaded chat attachment with free-text notes.
 */
package com.fenriza.notify.data

data class ChatUploadResult(
    val attachment: ChatAttachment,
    val notes: String,
)
