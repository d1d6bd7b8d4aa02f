/*
 * Holds the command dock's visibility flags, node text and launch selection state.
 */
package com.fenriza.notify

internal data class CommandDockState(
    val toolsVisible: Boolean,
    val commandNodeVisible: Boolean,
    val commandNodeText: String,
    val commandLaunchSelected: Boolean,
)
