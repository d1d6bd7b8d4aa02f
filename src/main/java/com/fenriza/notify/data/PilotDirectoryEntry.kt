/*
 * Pairs a participant ID with the name displayed for it.
 */
package com.fenriza.notify.data

data class PilotDirectoryEntry(
    val participantId: String,
    val displayName: String,
)
