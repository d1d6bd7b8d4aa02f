/*
 * Holds the text, button enabled and visibility flags, and optional suggested level for the queue
 * card.
 */
package com.fenriza.notify.rs

internal data class RedStarQueueCardState(
    val overviewText: String,
    val waitingText: String,
    val notificationsButtonText: String,
    val notificationsButtonEnabled: Boolean,
    val requestButtonEnabled: Boolean,
    val cancelButtonVisible: Boolean,
    val cancelButtonEnabled: Boolean,
    val suggestedLevel: String?,
)
