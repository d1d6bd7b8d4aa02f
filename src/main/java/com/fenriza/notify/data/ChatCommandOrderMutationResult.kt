/*
 * Reports one order's new status after a change, with optional published message and channel
 * fields.
 */
package com.fenriza.notify.data

data class ChatCommandOrderMutationResult(
    val orderId: String,
    val status: String,
    val updatedAt: String,
    val messageId: String?,
    val channelId: String?,
    val channelTitle: String?,
    val notes: String,
)
