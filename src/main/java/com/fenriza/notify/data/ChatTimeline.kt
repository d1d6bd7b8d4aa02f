package com.fenriza.notify.data

/**
 * Bundles a channel's detail with its message list and a more-available flag.
 */
data class ChatTimeline(
    val channel: ChatChannelDetail,
    val messages: List<ChatTimelineMessage>,
    val hasMore: Boolean
)
