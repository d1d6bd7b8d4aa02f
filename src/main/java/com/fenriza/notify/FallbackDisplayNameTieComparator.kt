package com.fenriza.notify

import com.fenriza.notify.data.AppPlayerDirectoryEntry

import java.util.Locale

internal class FallbackDisplayNameTieComparator(
    private val primary: Comparator<AppPlayerDirectoryEntry>,
) : Comparator<AppPlayerDirectoryEntry> {
    /**
     * Ties from primary fall back to ascending lowercased names, whose order can vary with the
     * device locale.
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
