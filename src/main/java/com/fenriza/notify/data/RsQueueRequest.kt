/*
 * Holds one queue request at a red star level, with its status and the number of participants
 * still needed.
 */
package com.fenriza.notify.data

/**
 * Status is plain text rather than an enum, and note and matchedAt are nullable.
 */
data class RsQueueRequest(
    val id: String,
    val seasonId: String,
    val participantId: String,
    val displayName: String,
    val redStarLevel: Int,
    val status: String,
    val note: String?,
    val createdAt: String,
    val matchedAt: String?,
    val neededParticipants: Int
)
