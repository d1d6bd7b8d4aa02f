/*
 * Groups three nullable data payloads and three boolean flags into one immutable value.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatBootstrap
import com.fenriza.notify.data.RsEventLeaderboard
import com.fenriza.notify.data.RsQueueOverview

/**
 * Any payload may be null, and generated equality compares all six fields.
 */
data class OperationSlotPresentationState(
    val bootstrap: ChatBootstrap?,
    val rsEventLeaderboard: RsEventLeaderboard?,
    val rsQueueOverview: RsQueueOverview?,
    val sessionActive: Boolean,
    val notificationsGranted: Boolean,
    val vpnProfileAssigned: Boolean,
)
