/*
 * Pairs a message id with its announcement text.
 */
package com.fenriza.notify

internal data class DiscordResultAnnouncement(
    val messageId: String,
    val text: String,
)
