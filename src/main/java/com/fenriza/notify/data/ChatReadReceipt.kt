/*
 * Immutable pairing of a channel id with its count of acknowledged targets.
 */
package com.fenriza.notify.data

data class ChatReadReceipt(
    val channelId: String,
    val acknowledgedTargets: Int
)
