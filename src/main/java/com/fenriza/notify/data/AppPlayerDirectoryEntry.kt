/*
 * Holds one participant's directory row as immutable values: identity, display details, score and
 * battle progress against targets, rank, notification state and last-seen timestamps.
 */
package com.fenriza.notify.data

/**
 * Fields typed nullable, such as rank or pushTokenPresent, may be absent, while totalScore,
 * battlesPlayed and targetBattles always hold a number.
 */
data class AppPlayerDirectoryEntry(
    val participantId: String,
    val displayName: String,
    val role: String,
    val avatarUrl: String?,
    val chatAvatarUrl: String?,
    val redStarLevel: Int?,
    val totalScore: Int,
    val battlesPlayed: Int,
    val targetScore: Int?,
    val targetBattles: Int,
    val rank: Int?,
    val notificationsEnabled: Boolean?,
    val pushTokenPresent: Boolean?,
    val lastAppSeenAt: String?,
    val lastHeartbeatAt: String?,
)
