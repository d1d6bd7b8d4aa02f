/*
 * Holds one chat command order as a read-only record: its content, where it is aimed, when it is
 * scheduled, its status, and the fields that record whether it was published, cancelled or failed.
 */
package com.fenriza.notify.data

/**
 * Every property is a val, so a changed order is a new instance made with copy; the status and
 * timestamps are plain strings and are not parsed here.
 */
data class ChatCommandOrder(
    val id: String,
    val title: String,
    val body: String,
    val target: String,
    val targetChannelId: String?,
    val targetChannelTitle: String?,
    val directParticipantId: String?,
    val directDisplayName: String?,
    val audienceId: String?,
    val audienceTitle: String?,
    val tone: String,
    val origin: String,
    val attachments: List<ChatAttachment>,
    val scheduledFor: String,
    val status: String,
    val publishedMessageId: String?,
    val publishedChannelId: String?,
    val publishedChannelTitle: String?,
    val publishedAt: String?,
    val cancelledAt: String?,
    val failedAt: String?,
    val lastAttemptAt: String?,
    val failureReason: String?,
    val attemptCount: Int,
    val createdAt: String,
    val updatedAt: String,
)
