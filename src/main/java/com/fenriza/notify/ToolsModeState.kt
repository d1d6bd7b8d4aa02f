/*
 * Holds White Star mode, which tool sections show, and its title.
 */
package com.fenriza.notify

internal data class ToolsModeState(
    val whiteStarMode: Boolean,
    val generalOpsVisible: Boolean,
    val whiteStarOpsVisible: Boolean,
    val whiteStarTitle: String,
)
