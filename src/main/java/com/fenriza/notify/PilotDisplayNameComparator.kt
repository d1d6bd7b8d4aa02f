/*
 * Orders pilot entries by display name in ascending order, ignoring case.
 */
package com.fenriza.notify

import com.fenriza.notify.data.PilotDirectoryEntry

import java.util.Locale

internal class PilotDisplayNameComparator : Comparator<PilotDirectoryEntry> {
    /**
     * Locale.ROOT keeps the lowercasing, and so the order, the same whatever the device locale.
     */
    override fun compare(a: PilotDirectoryEntry, b: PilotDirectoryEntry): Int =
        compareValues(
            a.displayName.lowercase(Locale.ROOT),
            b.displayName.lowercase(Locale.ROOT),
        )
}
