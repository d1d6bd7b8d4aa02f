/*
 * Overlay alpha, vertical offset, visibility, animation duration and hide delay in milliseconds.
 */
package com.fenriza.notify

data class OfficerOverlayState(
    val alpha: Float,
    val translationY: Float,
    val visible: Boolean,
    val durationMs: Long,
    val hideDelayMs: Long,
)
