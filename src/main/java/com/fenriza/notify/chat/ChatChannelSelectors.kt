/*
 * Maps each ChatShortcut to one channel from a list by testing kind, slug and title fragments.
 * findChannelForShortcut dispatches per shortcut; the general, event and market cases return the
 * first match in list order, so the caller's ordering decides ties. Personal channels are filtered
 * by isPersonalChannel and ranked, and the personal shortcut takes the head of that ranking. The
 * white star shortcut tries slot 1, then a fixed id, then a sorted generic search that skips slot
 * 1 and 2 channels.
 */
package com.fenriza.notify.chat

import com.fenriza.notify.ChatShortcut
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.resolveChannelDisplayTitle
import java.util.Locale

internal fun findChannelForShortcut(channels: List<ChatChannel>, shortcut: ChatShortcut): ChatChannel? {
    return when (shortcut) {
        // Kind is compared exactly and case-sensitively, while the slug comparison ignores case.
        ChatShortcut.GENERAL -> channels.firstOrNull { it.kind == "general" || it.slug.equals("general", true) }
        ChatShortcut.EVENT_OPS -> channels.firstOrNull {
            it.kind == "event_ops" ||
                it.slug.contains("event", true) ||
                it.title.contains("сбор", true)
        }
        ChatShortcut.MARKET -> channels.firstOrNull {
            it.kind == "trade" || it.kind == "artifact_exchange" ||
                it.slug.contains("artifact", true) ||
                it.title.contains("бирж", true)
        }
        // Each fallback runs only when the previous lookup returned null.
        ChatShortcut.WHITE_STAR -> findWhiteStarSlotChannel(channels, 1)
            ?: channels.firstOrNull { it.id == "chat-white-star" }
            ?: findGenericWhiteStarChannel(channels)
        ChatShortcut.PERSONAL -> findPersonalChannel(channels)
    }
}

private fun findPersonalChannel(channels: List<ChatChannel>): ChatChannel? =
    findPersonalChannels(channels).firstOrNull()

/**
 * Ranks channels with mentions first, then by mention count, then channels with unread messages,
 * then unread count, then latestMessageAt compared as text with a missing value treated as empty,
 * then by display title; a channel with 1 mention outranks one with 0 mentions and 50 unread.
 */
internal fun findPersonalChannels(channels: List<ChatChannel>): List<ChatChannel> {
    return channels
        .filter { channel -> isPersonalChannel(channel) }
        .sortedWith(
            compareByDescending<ChatChannel> { it.mentionUnreadCount > 0 }
                .thenByDescending { it.mentionUnreadCount }
                .thenByDescending { it.unreadCount > 0 }
                .thenByDescending { it.unreadCount }
                .thenByDescending { it.latestMessageAt.orEmpty() }
                .thenBy { resolveChannelDisplayTitle(it).lowercase(Locale.getDefault()) },
        )
}

// Explicit private/direct markers win; otherwise known shared channels are excluded
// and only channels with private visibility count as personal.
private fun isPersonalChannel(channel: ChatChannel): Boolean {
    val slug = channel.slug.lowercase()
    val kind = channel.kind.lowercase()
    val title = resolveChannelDisplayTitle(channel).lowercase()
    val looksPrivate =
        kind == "private" ||
            kind == "direct" ||
            kind == "dm" ||
            slug.contains("private") ||
            slug.contains("direct") ||
            slug.contains("dm-") ||
            slug.startsWith("dm") ||
            slug.contains("personal") ||
            title.contains("лич")

    // For a channel that does not look private: a listed shared kind gives false; any other kind
    // needs visibility "private" (any case) and no shared-channel slug or title fragment, so kind
    // "custom" with slug "team-chat" qualifies but slug "event-team" does not.
    return looksPrivate || when (kind) {
        "white_star_team", "system", "general", "event_ops", "trade", "artifact_exchange" -> false
        else -> !slug.contains("system") &&
            !slug.contains("signal") &&
            !slug.contains("general") &&
            !slug.contains("event") &&
            !slug.contains("artifact") &&
            !slug.contains("market") &&
            !slug.contains("white-star") &&
            !title.contains("сигнал") &&
            !title.contains("бирж") &&
            !title.contains("бел") &&
            !title.contains("сбор") &&
            !title.contains("общее") &&
            channel.visibility.equals("private", true)
    }
}

/**
 * Only kind exactly "white_star_team" qualifies; then any one of four tests on slot 1 matches,
 * such as slug "ws-1" via the "-1" suffix or a display title equal to the slot label.
 */
private fun findWhiteStarSlotChannel(channels: List<ChatChannel>, slot: Int): ChatChannel? {
    return channels.firstOrNull { channel ->
        val slug = channel.slug.lowercase()
        val rawTitle = channel.title.lowercase()
        val resolvedTitle = resolveChannelDisplayTitle(channel).lowercase()
        channel.kind == "white_star_team" &&
            (
                slug.contains("bz$slot") ||
                    slug.endsWith("-$slot") ||
                    rawTitle.contains("бз-$slot") ||
                    resolvedTitle == "бз-$slot"
                )
    }
}

/**
 * Broad match on kind, slug or title fragment, minus channels marked for slots 1 or 2; sorting by
 * lowercased title then slug makes the result independent of the input order.
 */
private fun findGenericWhiteStarChannel(channels: List<ChatChannel>): ChatChannel? {
    return channels
        .filter { channel ->
            channel.kind == "white_star_team" ||
                channel.slug.contains("white-star", true) ||
                channel.title.contains("бел", true)
        }
        .filterNot { channel ->
            val slug = channel.slug.lowercase()
            val title = channel.title.lowercase()
            slug.contains("bz1") ||
                slug.contains("bz2") ||
                title.contains("бз-1") ||
                title.contains("бз-2")
        }
        .sortedWith(
            compareBy<ChatChannel> { it.title.lowercase(Locale.getDefault()) }
                .thenBy { it.slug.lowercase(Locale.getDefault()) },
        )
        .firstOrNull()
}
