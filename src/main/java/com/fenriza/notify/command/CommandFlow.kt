/*
 * Turns raw command inputs into plan values. Each plan carries either the finished text or
 * payload, or the error to show, so callers branch on the plan type instead of validating. Checks
 * run in a fixed order, and the first one that fails decides which error is returned. The resolver
 * functions pick a target channel id from the loaded channels, the user's selection and the active
 * shortcut. Every error and notice text comes from the caller.
 */
package com.fenriza.notify.command

import com.fenriza.notify.ChatShortcut
import com.fenriza.notify.chat.findChannelForShortcut
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.PilotDirectoryEntry

internal fun resolveSignalChannelId(
    channels: List<ChatChannel>,
    selectedChannelId: String?,
    activeChatShortcut: ChatShortcut
): String? {
    // Tries the EVENT_OPS channel first, then the selected channel, then the active shortcut's
    // channel. The result is null when none of them is available.
    return findChannelForShortcut(channels, ChatShortcut.EVENT_OPS)?.id
        ?: selectedChannelId
        ?: findChannelForShortcut(channels, activeChatShortcut)?.id
}

internal fun resolveWhiteStarChannelId(
    channels: List<ChatChannel>,
    selectedChannelId: String?,
    activeChatShortcut: ChatShortcut
): String? {
    // Unlike the signal resolver, the active shortcut's channel wins over the selection here, and
    // there is no EVENT_OPS fallback.
    return findChannelForShortcut(channels, activeChatShortcut)?.id ?: selectedChannelId
}

fun derivePersonalPingPlan(
    recipients: List<PilotDirectoryEntry>,
    currentBody: String,
    emptyRecipientsError: String,
    noticeMessage: String
): CommandComposerPlan {
    // An empty recipient list blocks the ping. Otherwise the mention draft is built onto the
    // current body.
    if (recipients.isEmpty()) {
        return CommandComposerPlan.Blocked(emptyRecipientsError)
    }
    return CommandComposerPlan.Prefill(
        message = buildPersonalPingDraft(
            recipients = recipients,
            currentBody = currentBody
        ),
        noticeMessage = noticeMessage
    )
}

fun deriveSignalBroadcastPlan(
    channelId: String?,
    title: String,
    body: String,
    recipients: List<PilotDirectoryEntry>,
    missingChannelError: String,
    missingContentError: String
): SignalBroadcastPlan {
    // The channel check runs before the content check, so a missing channel is reported even when
    // the title and body are also blank.
    if (channelId.isNullOrBlank()) {
        return SignalBroadcastPlan.Blocked(missingChannelError)
    }
    if (title.isBlank() || body.isBlank()) {
        return SignalBroadcastPlan.Blocked(missingContentError)
    }
    // Recipients may be empty; the payload body is then just the body.
    return SignalBroadcastPlan.Send(
        channelId = channelId,
        title = title,
        payloadBody = buildBroadcastPayloadBody(recipients, body)
    )
}

fun buildRollCallSignalPrefill(): RollCallDraft {
    // The roll-call draft is fixed and has no checks.
    return buildRollCallDraft()
}

internal fun deriveWhiteStarTaskPublishPlan(
    isWhiteStarShortcut: Boolean,
    channelId: String?,
    shortcut: ChatShortcut,
    task: String,
    pilot: String,
    eta: String,
    directive: String,
    shortcutError: String,
    missingChannelError: String,
    missingFieldsError: String,
    successNoticeMessage: String
): WhiteStarTaskPublishPlan {
    // Checks run in this order: shortcut, then channel, then task, pilot and directive. Eta is
    // optional and is never checked.
    if (!isWhiteStarShortcut) {
        return WhiteStarTaskPublishPlan.Blocked(shortcutError)
    }
    if (channelId.isNullOrBlank()) {
        return WhiteStarTaskPublishPlan.Blocked(missingChannelError)
    }
    if (task.isBlank() || pilot.isBlank() || directive.isBlank()) {
        return WhiteStarTaskPublishPlan.Blocked(missingFieldsError)
    }
    return WhiteStarTaskPublishPlan.Publish(
        channelId = channelId,
        draft = buildWhiteStarTaskDraft(shortcut, task, pilot, eta, directive),
        noticeMessage = successNoticeMessage
    )
}

internal fun deriveWhiteStarTimingPlan(
    isWhiteStarShortcut: Boolean,
    shortcut: ChatShortcut,
    pilot: String,
    eta: String,
    task: String,
    shortcutError: String,
    missingFieldsError: String,
    noticeMessage: String
): CommandComposerPlan {
    if (!isWhiteStarShortcut) {
        return CommandComposerPlan.Blocked(shortcutError)
    }
    // Timing needs a pilot and an eta; the task is optional.
    if (pilot.isBlank() || eta.isBlank()) {
        return CommandComposerPlan.Blocked(missingFieldsError)
    }
    return CommandComposerPlan.Prefill(
        message = buildWhiteStarTimingDraft(shortcut, pilot, eta, task),
        noticeMessage = noticeMessage
    )
}

internal fun deriveWhiteStarStatusPlan(
    isWhiteStarShortcut: Boolean,
    shortcut: ChatShortcut,
    pilot: String,
    task: String,
    eta: String,
    shortcutError: String,
    noticeMessage: String
): CommandComposerPlan {
    // The shortcut flag is the only check; every text field may be blank.
    if (!isWhiteStarShortcut) {
        return CommandComposerPlan.Blocked(shortcutError)
    }
    return CommandComposerPlan.Prefill(
        message = buildWhiteStarStatusDraft(shortcut, pilot, task, eta),
        noticeMessage = noticeMessage
    )
}

fun deriveBattleResultSubmitPlan(
    totalScoreInput: String,
    battlesPlayedInput: String,
    deltaScoreInput: String,
    missingFieldsError: String
): BattleResultSubmitPlan {
    // Each input is parsed with toIntOrNull, so surrounding spaces or non-digit characters give
    // null.
    val totalScore = totalScoreInput.toIntOrNull()
    val battlesPlayed = battlesPlayedInput.toIntOrNull()
    val deltaScore = deltaScoreInput.toIntOrNull()
    // Only the total score and the battles played must parse. A delta that does not parse is not
    // an error and becomes null. E.g. "120", "3" and "" give Submit(120, 3, null).
    if (totalScore == null || battlesPlayed == null) {
        return BattleResultSubmitPlan.Blocked(missingFieldsError)
    }
    return BattleResultSubmitPlan.Submit(
        totalScore = totalScore,
        battlesPlayed = battlesPlayed,
        deltaScore = deltaScore
    )
}
