/*
 * Holds visibility flags for the channel screen's views, an optional composer hint, and a flag to
 * clear the reply target.
 */
package com.fenriza.notify

internal data class ChannelSubscriptionUiState(
    val channelMenuVisible: Boolean,
    val messagesVisible: Boolean,
    val composerVisible: Boolean,
    val subscribeButtonVisible: Boolean,
    val gateTextVisible: Boolean,
    val composerHint: String?,
    val shouldClearReplyTarget: Boolean,
)
