/*
 * Builds the text of command messages from inputs that have already been gathered, and does no
 * validation of its own. The plan functions in CommandFlow decide when each builder runs. A blank
 * optional input drops its segment from the text.
 */
package com.fenriza.notify.command

import com.fenriza.notify.ChatShortcut
import com.fenriza.notify.data.PilotDirectoryEntry

fun buildRollCallDraft(): RollCallDraft {
    return RollCallDraft(
        title = "ПЕРЕКЛИЧКА",
        body = "Подтвердить готовность к событию. Ответить в течение 10 минут."
    )
}

/**
 * Puts a recipient checklist above the body: one ☑ line per recipient, then a blank line. With no
 * recipients, the body comes back unchanged. E.g. recipients A and B with body "go" give "Кому:\n☑
 * A\n☑ B\n\ngo".
 */
fun buildBroadcastPayloadBody(recipients: List<PilotDirectoryEntry>, body: String): String {
    return buildString {
        if (recipients.isNotEmpty()) {
            appendLine("Кому:")
            recipients.forEach { appendLine("☑ ${it.displayName}") }
            appendLine()
        }
        append(body)
    }
}

fun buildPersonalPingDraft(
    recipients: List<PilotDirectoryEntry>,
    currentBody: String
): String {
    // One @mention per recipient, separated and followed by a space. E.g. recipients A and B with
    // body " hi " give "@A @B hi", because "hi " does not start with "@A @B ".
    val prefix = recipients.joinToString(" ") { "@${it.displayName}" } + " "
    val normalized = currentBody.trim()
    // A body that already starts with the mentions is kept as is, so repeated pings don't stack
    // them. trim removes the trailing space when the body is empty, so the check adds it back.
    return if ("$normalized ".startsWith(prefix)) normalized else (prefix + normalized).trim()
}

internal fun buildWhiteStarTaskDraft(
    shortcut: ChatShortcut,
    task: String,
    pilot: String,
    eta: String,
    directive: String
): WhiteStarTaskDraft {
    val title = "${shortcut.displayLabel} // $task"
    val body = buildString {
        append("Исполнитель: $pilot")
        // The ETA line is left out when eta is blank. Otherwise eta is inserted as typed, followed
        // by the minutes unit.
        if (eta.isNotBlank()) {
            append("\nETA: $eta мин")
        }
        append("\nПриказ: $directive")
    }
    return WhiteStarTaskDraft(title = title, body = body)
}

internal fun buildWhiteStarTimingDraft(
    shortcut: ChatShortcut,
    pilot: String,
    eta: String,
    task: String
): String {
    // E.g. pilot X, eta 5 and a blank task give "@X <label> // T-5 мин". A non-blank task is added
    // as one more " // " segment.
    return buildString {
        append("@$pilot")
        append(" ")
        append(shortcut.displayLabel)
        append(" // T-$eta мин")
        if (task.isNotBlank()) {
            append(" // $task")
        }
    }
}

internal fun buildWhiteStarStatusDraft(
    shortcut: ChatShortcut,
    pilot: String,
    task: String,
    eta: String
): String {
    // Segments are joined with " // ", and a blank pilot, task or eta is dropped. When all three
    // are blank, only the label, "статус" and the closing confirmation request remain.
    return buildString {
        append("${shortcut.displayLabel} // статус")
        if (pilot.isNotBlank()) {
            append(" // $pilot")
        }
        if (task.isNotBlank()) {
            append(" // $task")
        }
        if (eta.isNotBlank()) {
            append(" // ETA $eta мин")
        }
        append(" // подтвердить выполнение")
    }
}
