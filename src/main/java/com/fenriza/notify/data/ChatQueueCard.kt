/*
 * Describes a queue card in chat: its creator, red star level, status, slots and start details,
 * plus flags for which join, start, reset, close and manage actions are allowed. Expiry, start
 * fields and joined slot may be null.
 */
package com.fenriza.notify.data

data class ChatQueueCard(
    val createdByParticipantId: String,
    val createdByDisplayName: String,
    val createdByAvatarUrl: String?,
    val redStarLevel: Int,
    val status: String,
    val expiresAt: String?,
    val slots: List<ChatQueueSlot>,
    val joinedSlotIndex: Int?,
    val startedAt: String?,
    val startedByParticipantId: String?,
    val startedByDisplayName: String?,
    val canJoin: Boolean,
    val canStart: Boolean,
    val canReset: Boolean,
    val canClose: Boolean,
    val canManage: Boolean,
)
