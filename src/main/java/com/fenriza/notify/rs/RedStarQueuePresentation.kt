/*
 * Turns the RS queue overview and the screen's flags into the card's texts, button states and
 * level suggestion, derives field prefills from an active request, and turns an action result into
 * a one-line notice. Status text is chosen by priority: no session, loading, a matched group, an
 * active request, then an overview with no request. Prefills and the suggested level only apply
 * while the field is blank, so typed input is kept.
 */
package com.fenriza.notify.rs

import com.fenriza.notify.data.RsQueueActionResult
import com.fenriza.notify.data.RsQueueOverview

internal fun buildRedStarQueueCardState(
    overview: RsQueueOverview?,
    sessionActive: Boolean,
    isLoading: Boolean,
    actionInFlight: Boolean,
    levelText: String,
): RedStarQueueCardState {
    val active = overview?.activeRequest
    val match = overview?.activeMatch
    val notificationsEnabled = overview?.notificationsEnabled == true
    val enteredLevel = levelText.toIntOrNull()
    // toIntOrNull gives null for text like "abc", and null is not in 1..12, so the request button
    // stays off; "13" is also rejected.
    val validEnteredLevel = enteredLevel in 1..12

    val activeText = when {
        !sessionActive -> "Очередь RS откроется после личной авторизации."
        isLoading -> "Загружаю очередь RS..."
        // A matched group outranks an active request; the channel title is appended only when it
        // is non-blank.
        match != null -> buildString {
            append("Тройка собрана на КЗ ")
            append(match.redStarLevel)
            append(". ")
            append(match.members.joinToString(", ") { it.displayName })
            match.channelTitle?.takeIf { it.isNotBlank() }?.let {
                append(". Канал: ")
                append(it)
            }
        }
        active != null -> "Заявка на КЗ ${active.redStarLevel} активна. До набора тройки не хватает ${active.neededParticipants}."
        overview != null -> "Активной заявки нет. Подай новый запрос на нужный КЗ."
        else -> "Очередь RS пока недоступна."
    }

    val waitingText = when {
        !sessionActive -> "После входа здесь появятся ожидающие по уровням."
        isLoading -> "Считаю активные заявки по уровням..."
        overview == null -> "Нет данных по очереди."
        overview.waitingByLevel.isEmpty() -> "Сейчас никто не ждет в очереди."
        else -> overview.waitingByLevel.joinToString("  •  ") { summary ->
            "КЗ ${summary.redStarLevel}: ${summary.waitingCount}"
        }
    }

    val toggleText = if (notificationsEnabled) "Оповещения о заявках включены" else "Включить оповещения о заявках"

    return RedStarQueueCardState(
        overviewText = activeText,
        waitingText = waitingText,
        notificationsButtonText = toggleText,
        notificationsButtonEnabled = sessionActive && !actionInFlight && !isLoading,
        requestButtonEnabled = sessionActive && !actionInFlight && !isLoading && validEnteredLevel && active == null,
        cancelButtonVisible = active != null,
        cancelButtonEnabled = sessionActive && !actionInFlight && active != null,
        suggestedLevel = active?.takeIf { levelText.isBlank() }?.redStarLevel?.toString(),
    )
}

internal fun deriveRedStarQueueFieldPrefill(
    overview: RsQueueOverview,
    currentLevelText: String,
    currentNoteText: String,
): RedStarQueueFieldPrefill = RedStarQueueFieldPrefill(
    levelText = overview.activeRequest?.takeIf { currentLevelText.isBlank() }?.redStarLevel?.toString(),
    noteText = overview.activeRequest?.note?.takeIf { it.isNotBlank() && currentNoteText.isBlank() },
)

fun buildRedStarQueueActionNotice(result: RsQueueActionResult): String = when {
    result.matchedGroup != null -> buildString {
        val match = result.matchedGroup
        val names = match.members.joinToString(", ") { it.displayName }
        val channelTitle = match.channelTitle?.takeIf { it.isNotBlank() }
        append("Тройка на КЗ ")
        append(match.redStarLevel)
        append(" собрана: ")
        append(names)
        if (channelTitle != null) {
            append(". Канал: ")
            append(channelTitle)
        }
    }
    // Checked before request, so a cancel result that still carries a request reports removal; a
    // matched group outranks both.
    result.action == "cancelled" -> "Заявка RS снята."
    result.request != null -> "Заявка на КЗ ${result.request.redStarLevel} принята. До тройки не хватает ${result.request.neededParticipants}."
    // Server notes serve as the fallback text when no other case applies.
    result.notes.isNotBlank() -> result.notes
    else -> "Очередь RS обновлена."
}
