/*
 * Builds announcement text from chat timeline messages that carry a Discord result. Both public
 * functions scan the list from its end and keep only gather-channel messages.
 * buildDiscordResultAnnouncement also requires a timestamp no earlier than app start and an id
 * different from the last one shown, so the caller must pass back the id it received to prevent
 * repeats. formatDiscordResultAnnouncement picks singular or plural verb forms and uses
 * buildPlayersLabel to shorten long player lists.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatDiscordResult
import com.fenriza.notify.data.ChatTimelineMessage
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale

internal fun buildDiscordResultAnnouncement(
    messages: List<ChatTimelineMessage>,
    appStartedAt: Instant,
    lastShownMessageId: String,
): DiscordResultAnnouncement? {
    // Scans from the end, so the last qualifying message in list order wins. Nothing is announced
    // while it is the message already shown, so the same result is not announced twice.
    val message = messages
        .asReversed()
        .firstOrNull { item ->
            item.discordResult != null &&
                item.isGatherChannel() &&
                wasCreatedAfterLaunch(item.createdAt, appStartedAt)
        }
        ?.takeIf { item -> item.id != lastShownMessageId }
        ?: return null
    // The filter already guaranteed a non-null result; this elvis only gives a smart-cast value.
    val result = message.discordResult ?: return null
    return DiscordResultAnnouncement(
        messageId = message.id,
        text = formatDiscordResultAnnouncement(result),
    )
}

/**
 * Unlike the announcement, this ignores launch time and the last shown id, so it returns the
 * newest summary even if it was already announced.
 */
internal fun findLatestDiscordResultSummary(messages: List<ChatTimelineMessage>): String? {
    val message = messages
        .asReversed()
        .firstOrNull { item ->
            item.discordResult != null && item.isGatherChannel()
        }
        ?: return null
    val result = message.discordResult ?: return null
    return formatDiscordResultAnnouncement(result)
}

internal fun ChatTimelineMessage.isGatherChannel(): Boolean {
    // Either a case-insensitive slug match or a case-insensitive title substring match is enough.
    return channelSlug.equals("event-ops", ignoreCase = true) ||
        channelTitle.contains("Сбор", ignoreCase = true)
}

// An unparsable timestamp counts as not created after launch.
private fun wasCreatedAfterLaunch(createdAt: String, appStartedAt: Instant): Boolean {
    // Using !isBefore means a message stamped exactly at appStartedAt counts as created after
    // launch.
    return runCatching { Instant.parse(createdAt) }
        .map { createdAtInstant -> !createdAtInstant.isBefore(appStartedAt) }
        .getOrDefault(false)
}

private fun formatDiscordResultAnnouncement(result: ChatDiscordResult): String {
    val playersLabel = buildPlayersLabel(result.players)
    // Formats with Russian digit grouping, so 12500 is written with a space-like separator between
    // 12 and 500.
    val scoreLabel = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
        .format(result.scoreDelta)
    // The singular form is used only for zero or one player outside "group" mode: ["A"] with mode
    // "solo" is singular, while ["A"] with mode "group" is plural.
    return if (result.players.size <= 1 && result.mode != "group") {
        "$playersLabel сходил на КЗ-${result.redStarLevel} и принёс +$scoreLabel очков."
    } else {
        "$playersLabel сходили на КЗ-${result.redStarLevel} и принесли +$scoreLabel очков."
    }
}

private fun buildPlayersLabel(players: List<String>): String {
    return when {
        players.isEmpty() -> "Пилоты"
        players.size == 1 -> players.first()
        players.size == 2 -> "${players[0]} и ${players[1]}"
        else -> "${players.first()} +${players.size - 1}"
    }
}
