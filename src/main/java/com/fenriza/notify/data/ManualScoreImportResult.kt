/*
 * Reports an import's ids, its count of accepted snapshots, an optional latest capture time, and
 * notes.
 */
package com.fenriza.notify.data

data class ManualScoreImportResult(
    val importId: String,
    val seasonId: String,
    val acceptedSnapshots: Int,
    val latestCapturedAt: String?,
    val notes: String,
)
