/*
 * Decides whether a reply is allowed, what the reply preview shows, and whether a typed message
 * can be sent, returning state or plan values. In deriveSendMessagePlan the checks run in a fixed
 * order, so the first failing one picks the blocked message.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.ChatTimelineMessage

internal fun canReplyToMessage(
    message: ChatTimelineMessage,
    activePanel: MainPanel,
    selectedChannel: ChatChannel?,
    selectedChannelId: String?,
): Boolean {
    if (message.deleted) {
        return false
    }
    // The channel object must match the selected id, so a stale channel from a previous selection
    // disallows replying.
    return activePanel == MainPanel.CHAT &&
        selectedChannel != null &&
        selectedChannel.kind != "system" &&
        selectedChannel.id == selectedChannelId
}

internal fun deriveReplyComposerState(message: ChatTimelineMessage?): ReplyComposerState {
    // With no reply target, the composer is hidden and its texts are emptied.
    if (message == null) {
        return ReplyComposerState(
            visible = false,
            authorText = "",
            bodyText = "",
        )
    }
    // A null or blank author name falls back to a fixed system label.
    val authorLabel = message.authorDisplayName?.takeIf { it.isNotBlank() } ?: "Система"
    return ReplyComposerState(
        visible = true,
        authorText = authorLabel,
        bodyText = buildReplyPreviewText(message),
    )
}

internal fun buildReplyPreviewText(message: ChatTimelineMessage): String {
    // Deleted wins over a system title, which wins over the body. The result is trimmed, so a body
    // of "  " becomes the placeholder.
    return when {
        message.deleted -> "Сообщение удалено"
        !message.systemTitle.isNullOrBlank() -> message.systemTitle
        else -> message.body
    }.trim().ifBlank { "Без текста" }
}

internal fun deriveSendMessagePlan(
    selectedChannelId: String?,
    bootstrapChannel: ChatChannel?,
    timelineChannelKind: String?,
    body: String,
    hasAttachment: Boolean,
    replyTargetMessageId: String?,
    sendRequiresChannel: String,
    sendRequiresText: String,
    sendBlockedSystemChannel: String,
    subscribeNotice: String,
): SendMessagePlan {
    if (selectedChannelId.isNullOrBlank()) {
        return SendMessagePlan.Blocked(sendRequiresChannel)
    }
    // An attachment alone is enough to send; the body is passed on untrimmed.
    if (body.isBlank() && !hasAttachment) {
        return SendMessagePlan.Blocked(sendRequiresText)
    }
    // A system kind from either source blocks sending, even when no bootstrap channel is known.
    if (bootstrapChannel?.kind == "system" || timelineChannelKind == "system") {
        return SendMessagePlan.Blocked(sendBlockedSystemChannel)
    }
    // A null bootstrap channel counts as unsubscribed, so it asks for subscription instead of
    // sending.
    if (bootstrapChannel?.subscribed != true) {
        return SendMessagePlan.RequireSubscription(
            channelId = selectedChannelId,
            noticeMessage = subscribeNotice,
        )
    }
    return SendMessagePlan.Send(
        channelId = selectedChannelId,
        body = body,
        hasAttachment = hasAttachment,
        replyToMessageId = replyTargetMessageId,
    )
}
