/*
 * One indexed slot of a queue card, with nullable occupant id, name and avatar.
 */
package com.fenriza.notify.data

data class ChatQueueSlot(
    val slotIndex: Int,
    val participantId: String?,
    val displayName: String?,
    val avatarUrl: String?,
)
