/*
 * Immutable result naming the channel, broadcast title and number of delivery targets.
 */
package com.fenriza.notify.data

data class ChatBroadcastResult(
    val channelId: String,
    val channelTitle: String,
    val title: String,
    val deliveryTargets: Int,
)
