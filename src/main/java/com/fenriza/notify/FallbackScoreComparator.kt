/*
 * Orders player entries by total score, highest first, because b is compared before a.
 */
package com.fenriza.notify

import com.fenriza.notify.data.AppPlayerDirectoryEntry

internal class FallbackScoreComparator : Comparator<AppPlayerDirectoryEntry> {
    override fun compare(a: AppPlayerDirectoryEntry, b: AppPlayerDirectoryEntry): Int =
        compareValues(b.totalScore, a.totalScore)
}
