/*
 * Immutable summary of one chat channel as listed to the user, with subscription, unread counts,
 * mute flag and latest-message preview.
 */
package com.fenriza.notify.data

data class ChatChannel(
    val id: String,
    val spaceTitle: String,
    val slug: String,
    val title: String,
    val kind: String,
    val visibility: String,
    val subscribed: Boolean,
    val unreadCount: Int,
    val mentionUnreadCount: Int,
    val latestMessagePreview: String?,
    val latestMessageAt: String?,
    val muted: Boolean,
)
