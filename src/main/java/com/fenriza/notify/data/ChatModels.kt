/*
 * Turns raw chat values into display text and chooses which channel to open. Timestamps are parsed
 * as ISO-8601 instants and shown in the device's default locale and zone. Enum keys map to fixed
 * labels or fall back to title-cased words. Channel choice prefers an exact id, then unread
 * activity, then channel kind.
 */
package com.fenriza.notify.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Medium date with short time; locale and zone are read once when the file loads, so later system
 * changes are not picked up.
 */
private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter
    .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    .withLocale(Locale.getDefault())
    .withZone(ZoneId.systemDefault())

fun formatChatTimestamp(value: String?): String {
    if (value.isNullOrBlank()) {
        return "Без времени"
    }
    // Text that Instant.parse rejects, such as a date without an offset, is returned unchanged
    // instead of throwing.
    return runCatching {
        dateTimeFormatter.format(Instant.parse(value))
    }.getOrDefault(value)
}

fun formatChatEnumLabel(value: String): String {
    // Matching ignores case. Unknown keys are split on underscores and capitalised, e.g.
    // "raid_lead" becomes "Raid Lead", and empty pieces from "__" are dropped.
    return when (value.lowercase()) {
        "text" -> "сообщение"
        "system_notice" -> "система"
        "system" -> "системный"
        "general" -> "общее"
        "event_ops" -> "сбор"
        "officer" -> "офицерский"
        "officer_only" -> "только офицеры"
        "restricted" -> "ограниченный"
        "open" -> "открытый"
        "private" -> "личный"
        "trade" -> "биржа"
        "artifact_exchange" -> "биржа"
        "white_star_team" -> "белая звезда"
        else -> value.split('_')
            .filter { it.isNotBlank() }
            .joinToString(" ") { token ->
                token.replaceFirstChar { character ->
                    if (character.isLowerCase()) {
                        character.titlecase(Locale.getDefault())
                    } else {
                        character.toString()
                    }
                }
            }
    }
}

fun pickPreferredChannel(
    channels: List<ChatChannel>,
    preferredChannelId: String,
): ChatChannel? {
    // Fallback ranking puts the most unread plus mentions first. Ties go to event_ops, then
    // general: with 3 unread each, an event_ops channel beats a general one.
    return when {
        channels.isEmpty() -> null
        // An exact id match wins even over channels with more unread messages.
        channels.any { it.id == preferredChannelId } -> channels.first { it.id == preferredChannelId }
        else -> channels
            .sortedWith(
                compareByDescending<ChatChannel> { it.unreadCount + it.mentionUnreadCount }
                    .thenByDescending { it.kind == "event_ops" }
                    .thenByDescending { it.kind == "general" }
            )
            .firstOrNull()
            ?: channels.firstOrNull()
    }
}

fun resolveChannelDisplayTitle(channel: ChatChannel): String {
    // The channel with id "4" always gets this fixed short title instead of its own.
    return if (channel.id == "4") {
        "БЗ"
    } else {
        channel.title
    }
}
