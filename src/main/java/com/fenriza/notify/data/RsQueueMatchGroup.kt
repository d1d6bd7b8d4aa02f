/*
 * Holds one matched group for a season and red star level, with its members and an optional
 * channel.
 */
package com.fenriza.notify.data

/**
 * Both channel fields are nullable, so a group can exist without a channel.
 */
data class RsQueueMatchGroup(
    val id: String,
    val seasonId: String,
    val redStarLevel: Int,
    val matchedAt: String,
    val members: List<RsQueueMember>,
    val channelId: String?,
    val channelTitle: String?
)
