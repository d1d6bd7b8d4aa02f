/*
 * Turns White Star battlefield nodes and overviews into display text and colors. Node kind and
 * team strings are matched case-insensitively against fixed keys, with a generic fallback for
 * unknown values. A node's own label, details or accent wins over these defaults when it is
 * non-blank. The functions keep no state, so they can be called in any order.
 */
package com.fenriza.notify

import android.graphics.Color
import com.fenriza.notify.data.WhiteStarBattlefieldNode
import com.fenriza.notify.data.WhiteStarOverview
import com.fenriza.notify.data.formatChatTimestamp

/**
 * A null or blank label falls back to the kind's label, e.g. kind "STAR" with label "  " gives the
 * central-star label.
 */
internal fun resolveWhiteStarNodeTitle(node: WhiteStarBattlefieldNode): String =
    node.label?.takeIf { it.isNotBlank() } ?: whiteStarNodeKindLabel(node.kind)

/**
 * Joins kind label, team label and the node's q and r coordinates with bullet separators.
 */
internal fun resolveWhiteStarNodeMeta(node: WhiteStarBattlefieldNode): String =
    "${whiteStarNodeKindLabel(node.kind)} • ${whiteStarNodeTeamLabel(node.team)} • q ${node.q} • r ${node.r}"

internal fun resolveWhiteStarNodeBody(node: WhiteStarBattlefieldNode): String {
    val customDetails = node.details?.takeIf { it.isNotBlank() }
    if (customDetails != null) {
        return customDetails
    }
    // Kind is lowercased before matching, so "Planet" and "planet" get the same description.
    return when (node.kind.lowercase()) {
        "planet" -> "Планета на боевом поле. Подходит как опорный тактический узел."
        "asteroid" -> "Слабая фиолетовая отметка астероидного поля."
        "star" -> "Центральная звезда. Главный ориентир схемы Белой Звезды."
        "spawn" -> "Стартовая кромка команды. Точка симметрична относительно центра карты."
        else -> "Тактический узел Белой Звезды."
    }
}

internal fun buildWhiteStarOverviewMeta(overview: WhiteStarOverview): String {
    val startsAt = overview.operation.startsAt.takeIf { it.isNotBlank() }
    val endsAt = overview.operation.endsAt.takeIf { it.isNotBlank() }
    // Both bounds are required; if either is blank the whole window becomes a pending notice
    // rather than a half-filled range.
    val windowLabel = if (startsAt != null && endsAt != null) {
        "${formatChatTimestamp(startsAt)} - ${formatChatTimestamp(endsAt)}"
    } else {
        "Окно операции уточняется"
    }
    return "${overview.operation.teamName} • $windowLabel"
}

internal fun resolveWhiteStarNodeAccentColor(node: WhiteStarBattlefieldNode): Int {
    // runCatching absorbs the exception parseColor throws on a malformed string, so an accent like
    // "red1" falls through to the kind default.
    val explicitAccent = runCatching {
        node.accent?.takeIf { it.isNotBlank() }?.let(Color::parseColor)
    }.getOrNull()
    if (explicitAccent != null) {
        return explicitAccent
    }
    return when (node.kind.lowercase()) {
        "planet" -> Color.parseColor("#FFCA70")
        "asteroid" -> Color.parseColor("#9E75FF")
        "star" -> Color.parseColor("#04070D")
        "spawn" -> if (node.team.equals("alpha", ignoreCase = true)) {
            Color.parseColor("#58DBFF")
        } else {
            Color.parseColor("#FF9472")
        }
        else -> Color.parseColor("#90A8BF")
    }
}

private fun whiteStarNodeKindLabel(kind: String): String =
    when (kind.lowercase()) {
        "planet" -> "Планета"
        "asteroid" -> "Астероидное поле"
        "star" -> "Центральная звезда"
        "spawn" -> "Стартовая точка"
        else -> "Узел"
    }

/**
 * Empty or unrecognised team values are labelled as the neutral sector.
 */
private fun whiteStarNodeTeamLabel(team: String): String =
    when (team.lowercase()) {
        "alpha" -> "Наша сторона"
        "beta" -> "Вражеская сторона"
        else -> "Нейтральный сектор"
    }
