/*
 * Decides which actions a chat message offers and in what menu order, plus small label and error
 * helpers for the channel screen. deriveMessageActionAvailability computes the flags, and
 * availableMessageActions turns them into an ordered list.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatQueueCard
import com.fenriza.notify.data.ChatTimelineMessage

internal fun deriveMessageActionAvailability(
    message: ChatTimelineMessage,
    canReply: Boolean,
): MessageActionAvailability {
    return MessageActionAvailability(
        canReact = !message.deleted,
        canReply = canReply,
        canDelete = message.canDelete && !message.deleted,
        canExtendQueue = canExtendQueueCard(
            queueCard = message.queueCard,
            messageDeleted = message.deleted,
        ),
    )
}

internal fun availableMessageActions(
    availability: MessageActionAvailability,
): List<MessageAction> {
    // Order is fixed: reaction, extend, reply, delete. If all flags are false, the list is empty.
    return buildList {
        if (availability.canReact) {
            add(MessageAction.REACTION)
        }
        if (availability.canExtendQueue) {
            add(MessageAction.EXTEND_QUEUE)
        }
        if (availability.canReply) {
            add(MessageAction.REPLY)
        }
        if (availability.canDelete) {
            add(MessageAction.DELETE)
        }
    }
}

internal fun canExtendQueueCard(
    queueCard: ChatQueueCard?,
    messageDeleted: Boolean,
): Boolean {
    // All four conditions must hold, and the status must equal "forming" exactly, case included.
    return queueCard != null &&
        queueCard.status == "forming" &&
        queueCard.canManage &&
        !messageDeleted
}

internal fun resolveChannelMuteActionLabel(muted: Boolean): String {
    return if (muted) "Уведомлять" else "Не уведомлять"
}

internal fun resolveChannelReadError(
    selectedChannelId: String?,
    missingChannelMessage: String,
): String? {
    // A null, empty or whitespace id yields the missing-channel message; null means there is no
    // error.
    return if (selectedChannelId.isNullOrBlank()) missingChannelMessage else null
}
