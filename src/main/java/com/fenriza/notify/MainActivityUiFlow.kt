package com.fenriza.notify

/**
 * Without officer access the overlay is shown and tools are never toggled. On CHAT the plan only
 * toggles the tools; on any other panel it also switches to CHAT.
 */
internal fun deriveCommandLaunchPlan(hasOfficerCommandAccess: Boolean, activePanel: MainPanel): CommandLaunchPlan {
    return if (!hasOfficerCommandAccess) {
        CommandLaunchPlan.ShowOfficerOverlay
    } else {
        CommandLaunchPlan.ToggleTools(shouldSwitchToChat = activePanel != MainPanel.CHAT)
    }
}

/**
 * Works as a toggle: OVERVIEW leads to CHAT, and every other panel leads back to OVERVIEW.
 */
internal fun deriveOverviewTargetPanel(activePanel: MainPanel): MainPanel {
    return when (activePanel) {
        MainPanel.OVERVIEW -> MainPanel.CHAT
        MainPanel.ACCESS, MainPanel.DIRECTORY, MainPanel.CHAT -> MainPanel.OVERVIEW
    }
}

internal fun buildCommandDockState(toolsExpanded: Boolean): CommandDockState {
    return CommandDockState(
        commandNodeVisible = toolsExpanded,
        commandLaunchSelected = toolsExpanded,
        commandNodeText = if (toolsExpanded) "КОМАНДНЫЙ УЗЕЛ  ▲" else "КОМАНДНЫЙ УЗЕЛ",
        toolsVisible = toolsExpanded,
    )
}

internal fun buildToolsModeState(
    activePanel: MainPanel,
    activeChatShortcut: ChatShortcut,
    whiteStarModeEnabled: Boolean,
): ToolsModeState {
    // White Star mode follows the active БЗ shortcut (the caller passes it as whiteStarModeEnabled);
    // its tools then take the place of the general ones.
    return ToolsModeState(
        whiteStarMode = whiteStarModeEnabled,
        generalOpsVisible = !whiteStarModeEnabled,
        whiteStarOpsVisible = whiteStarModeEnabled,
        whiteStarTitle = "${activeChatShortcut.displayLabel} // ЗАДАЧИ",
    )
}

/**
 * Collapsing shifts the row fully off to the left. For example, expandedWidth 240 gives
 * targetWidth 0 and targetTranslation -240f.
 */
internal fun buildRailVisibilityState(railCollapsed: Boolean, expandedWidth: Int): RailVisibilityState {
    return RailVisibilityState(
        targetWidth = if (railCollapsed) 0 else expandedWidth,
        targetTranslation = if (railCollapsed) -expandedWidth.toFloat() else 0f,
        toggleIconRes = if (railCollapsed) R.drawable.ic_chevron_right else R.drawable.ic_chevron_left,
    )
}

internal fun buildPanelVisibilityState(
    panel: MainPanel,
    toolsExpanded: Boolean,
): PanelVisibilityState {
    return PanelVisibilityState(
        overviewVisible = panel == MainPanel.OVERVIEW,
        chatVisible = panel == MainPanel.CHAT,
        directoryVisible = panel == MainPanel.DIRECTORY,
        accessVisible = panel == MainPanel.ACCESS,
        collapseTools = panel != MainPanel.CHAT && toolsExpanded,
        commandLaunchSelected = panel == MainPanel.OVERVIEW || toolsExpanded,
        shouldLoadRedStarQueue = panel == MainPanel.ACCESS,
        shouldLoadAppPlayerDirectory = panel == MainPanel.DIRECTORY,
    )
}
