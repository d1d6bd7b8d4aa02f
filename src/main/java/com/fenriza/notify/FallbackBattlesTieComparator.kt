package com.fenriza.notify

import com.fenriza.notify.data.AppPlayerDirectoryEntry

internal class FallbackBattlesTieComparator(
    private val thenByDescending: Comparator<AppPlayerDirectoryEntry>,
) : Comparator<AppPlayerDirectoryEntry> {
    override fun compare(a: AppPlayerDirectoryEntry, b: AppPlayerDirectoryEntry): Int {
        val c = thenByDescending.compare(a, b)
        if (c != 0) return c
        // Breaks ties left by thenByDescending: more battles played sorts first, since b precedes
        // a.
        return compareValues(b.battlesPlayed, a.battlesPlayed)
    }
}
