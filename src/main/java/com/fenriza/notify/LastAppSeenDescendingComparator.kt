package com.fenriza.notify

import com.fenriza.notify.data.AppPlayerDirectoryEntry

// Most recently seen first; entries without a timestamp sort last.
internal class LastAppSeenDescendingComparator : Comparator<AppPlayerDirectoryEntry> {
    /**
     * Timestamps compare as strings, so the order holds only when all share one sortable format.
     */
    override fun compare(a: AppPlayerDirectoryEntry, b: AppPlayerDirectoryEntry): Int =
        compareValues(b.lastAppSeenAt.orEmpty(), a.lastAppSeenAt.orEmpty())
}
