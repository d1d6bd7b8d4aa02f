/*
 * Immutable data class pairing a channel's id and title with a subscribed flag plus updatedAt and
 * notes strings.
 */
package com.fenriza.notify.data

data class ChatChannelSubscriptionResult(
    val channelId: String,
    val channelTitle: String,
    val subscribed: Boolean,
    val updatedAt: String,
    val notes: String,
)
