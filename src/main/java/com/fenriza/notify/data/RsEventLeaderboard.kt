/*
 * Bundles one season's leaderboard: season-wide result, score and participant totals, ranked
 * entries, and notes.
 */
package com.fenriza.notify.data

data class RsEventLeaderboard(
    val seasonId: String,
    val seasonTitle: String,
    val totalResults: Int,
    val totalScoreDelta: Int,
    val totalParticipants: Int,
    val entries: List<RsEventLeaderboardEntry>,
    val notes: String,
)
