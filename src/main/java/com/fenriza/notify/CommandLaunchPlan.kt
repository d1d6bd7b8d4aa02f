/*
 * Launch outcomes, such as toggling tools (optionally switching to chat) or showing the officer
 * overlay.
 */
package com.fenriza.notify

internal sealed interface CommandLaunchPlan {
    data class ToggleTools(val shouldSwitchToChat: Boolean) : CommandLaunchPlan
    data object ShowOfficerOverlay : CommandLaunchPlan
}
