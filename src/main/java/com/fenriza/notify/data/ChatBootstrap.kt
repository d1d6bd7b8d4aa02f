/*
 * Immutable snapshot of the viewer's identity, season title, unread and pending counters, and
 * channel list, bundled as one value with generated equality and copy.
 */
package com.fenriza.notify.data

data class ChatBootstrap(
    val viewerParticipantId: String,
    val viewerDisplayName: String,
    val viewerRole: String,
    val viewerAvatarUrl: String?,
    val viewerChatAvatarUrl: String?,
    val seasonTitle: String,
    val totalUnreadCount: Int,
    val mentionUnreadCount: Int,
    val awaitingAckCount: Int,
    val escalationDueCount: Int,
    val channels: List<ChatChannel>,
)
