package com.fenriza.notify

import com.fenriza.notify.data.AppPlayerDirectoryEntry

internal class FallbackBattlesTieComparator(
    private val primary: Comparator<AppPlayerDirectoryEntry>,
) : Comparator<AppPlayerDirectoryEntry> {
    override fun compare(a: AppPlayerDirectoryEntry, b: AppPlayerDirectoryEntry): Int {
        val c = primary.compare(a, b)
        if (c != 0) return c
        // Breaks ties left by primary: more battles played sorts first, since b precedes
        // a.
        return compareValues(b.battlesPlayed, a.battlesPlayed)
    }
}
