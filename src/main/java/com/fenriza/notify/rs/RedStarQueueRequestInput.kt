/*
 * Holds a validated RS level and the note for submission.
 */
package com.fenriza.notify.rs

data class RedStarQueueRequestInput(
    val level: Int,
    val note: String,
)
