/*
 * Turns durations and loaded screen state into display text: a season countdown, a rounded-up lead
 * time in days with a matching day word, and the body text of each operation slot. A stored slot
 * key is first resolved to an OperationSlotContent by resolveOperationSlotContent, and
 * buildOperationSlotBody then reads only the parts of OperationSlotPresentationState that this
 * content needs. The functions keep no state of their own. formatSeasonLeadTime uses
 * formatRussianDays for its unit word, so both must agree on the value they receive.
 */
package com.fenriza.notify

import android.text.format.DateUtils
import java.util.Locale

/**
 * Integer division drops the leftover milliseconds, so the countdown only changes once per whole
 * second.
 */
internal fun formatSeasonCountdown(remainingMs: Long): String {
    // Worked example: 90,061,000 ms gives 90,061 s, which is 1 day, 1 h, 1 min and 1 s and is
    // printed with the day part first.
    val totalSeconds = remainingMs / 1000L
    val days = totalSeconds / 86_400L
    val hours = totalSeconds % 86_400L / 3_600L
    val minutes = totalSeconds % 3_600L / 60L
    val seconds = totalSeconds % 60L
    // The day part appears only when at least one full day remains; below that the output is plain
    // HH:MM:SS.
    return if (days > 0L) {
        // Locale.US keeps the digits ASCII and the zero padding fixed whatever the device locale
        // is.
        String.format(Locale.US, "%d\u0434 %02d:%02d:%02d", days, hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}

internal fun formatSeasonLeadTime(remainingMs: Long): String {
    // This rounds up to whole days: 1 ms and exactly one day both give 1, and one day plus 1 ms
    // gives 2.
    val days =
        (remainingMs + (DateUtils.DAY_IN_MILLIS - 1L)) / DateUtils.DAY_IN_MILLIS
    // Zero or negative remaining time still shows 1, and the same clamped value picks the word
    // form, so the number and the word always match.
    return "${days.coerceAtLeast(1L)} ${formatRussianDays(days.coerceAtLeast(1L))}"
}

/**
 * Picks one of three word forms from the last digits of the number, and the order of the checks
 * matters.
 */
internal fun formatRussianDays(value: Long): String {
    return when {
        // This check must come before the last-digit checks, so that 11 to 14 (and 111, 112) take
        // this form instead of the forms for 1 or 2–4.
        value % 100L in 11L..14L -> "\u0434\u043d\u0435\u0439"
        // Examples: 1, 21 and 101 land here; 2, 23 and 104 go to the next branch; 5, 10 and 100
        // fall to the last form.
        value % 10L == 1L -> "\u0434\u0435\u043d\u044c"
        value % 10L in 2L..4L -> "\u0434\u043d\u044f"
        else -> "\u0434\u043d\u0435\u0439"
    }
}

/**
 * Surrounding whitespace is ignored, but the match against storageValue is exact and
 * case-sensitive; an unknown or blank key returns null, and if keys repeat, the first entry in
 * declaration order wins.
 */
internal fun resolveOperationSlotContent(value: String): OperationSlotContent? {
    val normalized = value.trim()
    return OperationSlotContent.entries.firstOrNull { it.storageValue == normalized }
}

internal fun buildOperationSlotBody(
    content: OperationSlotContent,
    state: OperationSlotPresentationState,
): String {
    // Each branch reads only its own part of the state, and a missing part becomes a fixed
    // fallback text and never an exception.
    return when (content) {
        // With no leaderboard loaded this slot gets an empty body and no placeholder text, unlike
        // the other slots.
        OperationSlotContent.RED_STAR_RATING ->
            state.rsEventLeaderboard?.let { leaderboard ->
                "${leaderboard.totalParticipants} \u043f\u0438\u043b\u043e\u0442\u043e\u0432\n${leaderboard.totalResults} \u0431\u043e\u0451\u0432\n${leaderboard.notes}"
            } ?: ""

        OperationSlotContent.INBOX_STATUS ->
            state.bootstrap?.let { bootstrap ->
                "${bootstrap.totalUnreadCount} \u043d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0445\n${bootstrap.mentionUnreadCount} \u0443\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0439\n${bootstrap.awaitingAckCount} \u0436\u0434\u0443\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f"
            } ?: "\u041d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u043e \u0432\u0445\u043e\u0434\u044f\u0449\u0438\u043c."

        // Readiness always yields three lines, one for each flag, in the order session,
        // notifications, VPN profile.
        OperationSlotContent.READINESS_STATUS -> {
            val sessionLine = if (state.sessionActive) {
                "\u0421\u0435\u0441\u0441\u0438\u044f \u0430\u043a\u0442\u0438\u0432\u043d\u0430"
            } else {
                "\u041d\u0435\u0442 \u0441\u0435\u0441\u0441\u0438\u0438"
            }
            val notificationsLine = if (state.notificationsGranted) {
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u044b"
            } else {
                "\u041d\u0443\u0436\u043d\u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f"
            }
            val vpnLine = if (state.vpnProfileAssigned) {
                "VPN \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d"
            } else {
                "VPN \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u043d\u0435 \u0432\u044b\u0434\u0430\u043d"
            }
            "$sessionLine\n$notificationsLine\n$vpnLine"
        }

        // Priority runs from an active match, to an active request, to the first waiting level, to
        // the empty-queue text; a null overview gives a separate not-loaded text.
        OperationSlotContent.RED_STAR_QUEUE ->
            state.rsQueueOverview?.let { overview ->
                val activeMatch = overview.activeMatch
                val activeRequest = overview.activeRequest
                val waiting = overview.waitingByLevel
                when {
                    activeMatch != null ->
                        "\u041c\u0430\u0442\u0447 \u0441\u043e\u0431\u0440\u0430\u043d\n\u0423\u0440\u043e\u0432\u0435\u043d\u044c ${activeMatch.redStarLevel}\n${activeMatch.members.joinToString(", ") { it.displayName }}"

                    activeRequest != null ->
                        "\u0417\u0430\u044f\u0432\u043a\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430\n\u0423\u0440\u043e\u0432\u0435\u043d\u044c ${activeRequest.redStarLevel}\n${overview.notes}"

                    // Only the first entry of waitingByLevel is shown, so which level appears
                    // depends on the order the list arrives in.
                    waiting.isNotEmpty() ->
                        "\u041e\u0447\u0435\u0440\u0435\u0434\u044c \u0436\u0434\u0451\u0442 \u043f\u0438\u043b\u043e\u0442\u043e\u0432\n\u0423\u0440\u043e\u0432\u0435\u043d\u044c ${waiting.first().redStarLevel}\n\u0412 \u043e\u0447\u0435\u0440\u0435\u0434\u0438 ${waiting.first().waitingCount}"

                    else ->
                        "\u041e\u0447\u0435\u0440\u0435\u0434\u044c \u041a\u0440\u0430\u0441\u043d\u043e\u0439 \u0437\u0432\u0435\u0437\u0434\u044b \u043f\u043e\u043a\u0430 \u043f\u0443\u0441\u0442\u0430."
                }
            } ?: "\u041e\u0447\u0435\u0440\u0435\u0434\u044c \u041a\u0440\u0430\u0441\u043d\u043e\u0439 \u0437\u0432\u0435\u0437\u0434\u044b \u0435\u0449\u0451 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430."
    }
}
