/*
 * Acknowledges a device sync with installation id, status, readiness, blocker list, last heartbeat
 * time and notes.
 */
package com.fenriza.notify.data

data class AndroidDeviceSyncAck(
    val installationId: String,
    val status: String,
    val readiness: String,
    val blockers: List<String>,
    val lastHeartbeatAt: String,
    val notes: String,
)
