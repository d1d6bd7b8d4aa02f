package com.fenriza.notify

/**
 * Flags choosing which state a session recovery reset clears, plus a tools-expanded flag.
 */
data class SessionRecoveryResetState(
    val clearBootstrap: Boolean,
    val clearTimeline: Boolean,
    val toolsExpanded: Boolean,
    val clearSelectedChannelId: Boolean,
    val clearRsQueueOverview: Boolean
)
