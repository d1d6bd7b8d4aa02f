/*
 * Pure decision helpers for the queue: whether to reload the overview, whether an action or submit
 * may go ahead, and which notice text to show.
 */
package com.fenriza.notify.rs

import com.fenriza.notify.MainPanel

internal fun shouldLoadRedStarQueueOverview(
    sessionActive: Boolean,
    force: Boolean,
    isLoading: Boolean,
    hasOverview: Boolean,
    activePanel: MainPanel,
): Boolean {
    // An inactive session or a load already running always skips, even when force is set.
    if (!sessionActive || isLoading) {
        return false
    }
    // Otherwise it reloads when forced, when no overview exists yet, or while the ACCESS panel is
    // shown.
    return force || !hasOverview || activePanel == MainPanel.ACCESS
}

internal fun preflightRedStarQueueAction(
    sessionActive: Boolean,
    missingAccessMessage: String,
): RedStarQueueActionPreflight {
    return if (sessionActive) {
        RedStarQueueActionPreflight.Allowed
    } else {
        RedStarQueueActionPreflight.Blocked(missingAccessMessage)
    }
}

internal fun preflightRedStarQueueSubmit(
    sessionActive: Boolean,
    levelText: String,
    noteText: String,
    missingAccessMessage: String,
    invalidLevelMessage: String,
): RedStarQueueSubmitPreflight {
    if (!sessionActive) {
        return RedStarQueueSubmitPreflight.Blocked(missingAccessMessage)
    }

    val level = levelText.toIntOrNull()
    // The range is inclusive, so "0", "13" and "abc" are all blocked.
    if (level == null || level !in 1..12) {
        return RedStarQueueSubmitPreflight.Blocked(invalidLevelMessage)
    }

    return RedStarQueueSubmitPreflight.Allowed(
        RedStarQueueRequestInput(
            level,
            noteText.trim(),
        ),
    )
}

internal fun buildRedStarQueueNotificationsNotice(enabled: Boolean): String {
    return if (enabled) {
        "Оповещения о заявках RS включены."
    } else {
        "Оповещения о заявках RS выключены."
    }
}
