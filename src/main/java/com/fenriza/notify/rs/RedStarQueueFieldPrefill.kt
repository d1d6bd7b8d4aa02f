/*
 * Holds optional level and note text for prefilling the queue form fields.
 */
package com.fenriza.notify.rs

internal data class RedStarQueueFieldPrefill(
    val levelText: String?,
    val noteText: String?,
)
