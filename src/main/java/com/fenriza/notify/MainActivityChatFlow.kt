/*
 * Chooses which chat channel to open and turns bootstrap and timeline load results into plans and
 * UI state for the chat panel. Shortcut activation and bootstrap loading both try
 * findChannelForShortcut first, and bootstrap loading falls back to pickPreferredChannel except
 * for the PERSONAL shortcut. Timeline loading drops deleted messages, caps the list, and falls
 * back to a cached timeline when the fresh one is null. The UI state derived here controls
 * composer visibility and hints, which pair with the subscription step in deriveSendMessagePlan.
 */
package com.fenriza.notify

import com.fenriza.notify.chat.findChannelForShortcut
import com.fenriza.notify.data.ChatBootstrap
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.ChatTimeline
import com.fenriza.notify.data.ChatTimelineMessage
import com.fenriza.notify.data.pickPreferredChannel

/**
 * From 100 non-deleted messages, takeLast keeps the newest 60, indexes 40 to 99.
 */
private const val MAX_VISIBLE_TIMELINE_MESSAGES = 60

internal fun deriveActivateChatShortcutPlan(
    sessionActive: Boolean,
    channels: List<ChatChannel>,
    shortcut: ChatShortcut,
    missingSessionMessage: String,
): ActivateChatShortcutPlan {
    // The session check comes first, so no channel lookup happens without a session.
    if (!sessionActive) {
        return ActivateChatShortcutPlan.Blocked(missingSessionMessage)
    }
    val preferredChannel = findChannelForShortcut(channels, shortcut)
    return if (preferredChannel != null) {
        ActivateChatShortcutPlan.OpenChannel(preferredChannel)
    } else {
        // With no matching channel, the caller is told to refresh rather than open anything.
        ActivateChatShortcutPlan.Refresh
    }
}

internal fun selectPreferredBootstrapChannel(
    bootstrap: ChatBootstrap,
    activeChatShortcut: ChatShortcut,
    selectedChannelId: String?,
): ChatChannel? {
    return findChannelForShortcut(bootstrap.channels, activeChatShortcut)
        ?: if (activeChatShortcut == ChatShortcut.PERSONAL) {
            null
        } else {
            pickPreferredChannel(bootstrap.channels, selectedChannelId.orEmpty())
        }
}

internal fun resolveSelectedBootstrapChannel(
    bootstrap: ChatBootstrap?,
    selectedChannelId: String?,
): ChatChannel? {
    // A null bootstrap gives null; with duplicate ids, the first match wins.
    return bootstrap?.channels?.firstOrNull { channel -> channel.id == selectedChannelId }
}

internal fun buildChannelSubscriptionUiState(
    activePanel: MainPanel,
    selectedChannel: ChatChannel?,
    defaultComposerHint: String,
    joinOnSendHint: String,
): ChannelSubscriptionUiState {
    val subscribed = selectedChannel?.subscribed == true
    val showChat = activePanel == MainPanel.CHAT && selectedChannel != null
    // System channels still show messages but never a composer.
    val canCompose = showChat && selectedChannel?.kind != "system"
    return ChannelSubscriptionUiState(
        channelMenuVisible = activePanel == MainPanel.CHAT && selectedChannel != null,
        messagesVisible = showChat,
        composerVisible = canCompose,
        gateTextVisible = false,
        subscribeButtonVisible = false,
        composerHint = if (canCompose) {
            // Unsubscribed users get the join-on-send hint, matching RequireSubscription in
            // deriveSendMessagePlan.
            if (subscribed) defaultComposerHint else joinOnSendHint
        } else {
            null
        },
        shouldClearReplyTarget = !canCompose,
    )
}

internal fun visibleTimelineMessages(messages: List<ChatTimelineMessage>): List<ChatTimelineMessage> {
    // Filtering before takeLast keeps deleted messages from using up any of the capped slots.
    return messages
        .filterNot { message -> message.deleted }
        .takeLast(MAX_VISIBLE_TIMELINE_MESSAGES)
}

internal fun deriveBootstrapLoadPlan(
    bootstrap: ChatBootstrap?,
    activeChatShortcut: ChatShortcut,
    selectedChannelId: String?,
    hasOfficerCommandAccess: Boolean,
    errorMessage: String,
    loadFailedMessage: String,
): BootstrapLoadPlan {
    if (bootstrap == null) {
        return BootstrapLoadPlan.Failed(
            errorMessage = errorMessage.ifBlank { loadFailedMessage },
        )
    }
    val preferredChannel = selectPreferredBootstrapChannel(
        bootstrap = bootstrap,
        activeChatShortcut = activeChatShortcut,
        selectedChannelId = selectedChannelId,
    )
    return BootstrapLoadPlan.Ready(
        preferredChannel = preferredChannel,
        viewerParticipantId = bootstrap.viewerParticipantId,
        shouldCollapseTools = !hasOfficerCommandAccess,
    )
}

internal fun deriveTimelineLoadPlan(
    timeline: ChatTimeline?,
    cachedTimeline: ChatTimeline?,
    scrollToLatest: Boolean,
    errorMessage: String,
    loadFailedMessage: String,
    cacheNotice: String,
): TimelineLoadPlan {
    if (timeline == null) {
        val resolvedError = errorMessage.ifBlank { loadFailedMessage }
        // Still a failure, but a cached timeline is handed back with its notice so the caller can
        // show stale data.
        return if (cachedTimeline != null) {
            TimelineLoadPlan.Failed(
                errorMessage = resolvedError,
                fallbackTimeline = cachedTimeline,
                fallbackNotice = cacheNotice,
            )
        } else {
            TimelineLoadPlan.Failed(
                errorMessage = resolvedError,
                fallbackTimeline = null,
                fallbackNotice = null,
            )
        }
    }

    val visibleMessages = visibleTimelineMessages(timeline.messages)
    return TimelineLoadPlan.Ready(
        timeline = timeline,
        visibleMessages = visibleMessages,
        shouldScrollToLatest = scrollToLatest && visibleMessages.isNotEmpty(),
    )
}
