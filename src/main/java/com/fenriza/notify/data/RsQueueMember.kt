/*
 * Describes one queue member by participant id, display name and join time, with the time kept as
 * text.
 */
package com.fenriza.notify.data

data class RsQueueMember(
    val participantId: String,
    val displayName: String,
    val joinedAt: String
)
