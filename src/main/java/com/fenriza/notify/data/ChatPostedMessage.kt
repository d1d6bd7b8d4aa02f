/*
 * Records the id and title of the channel a message was posted to.
 */
package com.fenriza.notify.data

data class ChatPostedMessage(
    val channelId: String,
    val channelTitle: String,
)
