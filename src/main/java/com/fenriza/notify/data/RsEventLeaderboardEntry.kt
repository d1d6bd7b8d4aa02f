/*
 * Describes one ranked participant with nullable avatar URLs, result and score totals, plus a
 * nullable highest level and last-recorded text.
 */
package com.fenriza.notify.data

data class RsEventLeaderboardEntry(
    val rank: Int,
    val participantId: String,
    val displayName: String,
    val avatarUrl: String?,
    val chatAvatarUrl: String?,
    val totalResults: Int,
    val totalScoreDelta: Int,
    val highestRedStarLevel: Int?,
    val lastRecordedAt: String?,
)
