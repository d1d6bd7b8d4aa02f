/*
 * Possible outcomes of planning a message send; callers branch on the variant to block, show a
 * subscription notice, or send.
 */
package com.fenriza.notify

sealed interface SendMessagePlan {
    data class Blocked(val errorMessage: String) : SendMessagePlan
    data class RequireSubscription(val channelId: String, val noticeMessage: String) : SendMessagePlan
    data class Send(
        val channelId: String,
        val body: String,
        val hasAttachment: Boolean,
        val replyToMessageId: String?
    ) : SendMessagePlan
}
