package com.fenriza.notify

import com.fenriza.notify.data.AppPlayerDirectoryEntry

import java.util.Locale

internal class MentionDisplayNameTieComparator(
    private val primary: Comparator<AppPlayerDirectoryEntry>,
) : Comparator<AppPlayerDirectoryEntry> {
    /**
     * The primary comparator decides first; only equal results fall through to ascending lowercased
     * names in the device locale.
     */
    override fun compare(a: AppPlayerDirectoryEntry, b: AppPlayerDirectoryEntry): Int {
        val c = primary.compare(a, b)
        if (c != 0) return c
        return compareValues(
            a.displayName.lowercase(Locale.getDefault()),
            b.displayName.lowercase(Locale.getDefault()),
        )
    }
}
