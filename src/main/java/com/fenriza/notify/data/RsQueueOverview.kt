/*
 * Bundles a season's queue state: its title, status and dates, whether notifications are on, any
 * active request and match, waiting summaries per level, recent requests and notes.
 */
package com.fenriza.notify.data

/**
 * Season dates, the active request and the active match are nullable, so each may be absent.
 */
data class RsQueueOverview(
    val seasonId: String,
    val seasonTitle: String,
    val seasonStatus: String,
    val startsAt: String?,
    val endsAt: String?,
    val notificationsEnabled: Boolean,
    val activeRequest: RsQueueRequest?,
    val activeMatch: RsQueueMatchGroup?,
    val waitingByLevel: List<RsQueueLevelSummary>,
    val recentRequests: List<RsQueueRequest>,
    val notes: String
)
