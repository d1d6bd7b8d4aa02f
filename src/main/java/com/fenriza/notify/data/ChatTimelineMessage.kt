/*
 * Immutable record of one timeline entry: its author, body, attachments, reply target, reactions
 * and optional system or queue data, with nullable fields standing for absent parts.
 */
package com.fenriza.notify.data

/**
 * Generated equality compares every field, including the attachment and reaction lists, so a
 * change to any one field makes an unequal copy.
 */
data class ChatTimelineMessage(
    val id: String,
    val channelSlug: String,
    val channelTitle: String,
    val authorParticipantId: String?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val messageType: String,
    val body: String,
    val systemSource: String?,
    val systemTitle: String?,
    val systemPriority: String?,
    val attachments: List<ChatAttachment>,
    val discordResult: ChatDiscordResult?,
    val queueCard: ChatQueueCard?,
    val replyToMessageId: String?,
    val replyToBody: String?,
    val replyToAuthorDisplayName: String?,
    val deleted: Boolean,
    val canDelete: Boolean,
    val pinned: Boolean,
    val reactions: List<ChatReaction>,
    val createdAt: String,
    val editedAt: String?
)
