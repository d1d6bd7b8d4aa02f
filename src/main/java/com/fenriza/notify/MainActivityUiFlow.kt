package com.fenriza.notify

/**
 * Without officer access the overlay is shown and tools are never toggled. On CHAT the plan always
 * closes the tools; on any other panel it opens them.
 */
internal fun deriveCommandLaunchPlan(hasOfficerCommandAccess: Boolean, activePanel: MainPanel): CommandLaunchPlan {
    return if (!hasOfficerCommandAccess) {
        CommandLaunchPlan.ShowOfficerOverlay
    } else {
        CommandLaunchPlan.ToggleTools(shouldOpen = activePanel != MainPanel.CHAT)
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
        buttonEnabled = toolsExpanded,
        buttonActive = toolsExpanded,
        buttonText = if (toolsExpanded) "КОМАНДНЫЙ УЗЕЛ  ▲" else "КОМАНДНЫЙ УЗЕЛ",
        toolsSurfaceVisible = toolsExpanded,
    )
}

internal fun buildToolsModeState(
    activePanel: MainPanel,
    activeChatShortcut: ChatShortcut,
    whiteStarModeEnabled: Boolean,
): ToolsModeState {
    val whiteStarVisible = false
    return ToolsModeState(
        whiteStarVisible = whiteStarVisible,
        standardCommandSurfaceVisible = true,
        whiteStarSurfaceVisible = whiteStarVisible,
        headerText = "${activeChatShortcut.displayLabel} // ЗАДАЧИ",
    )
}

/**
 * Collapsing shifts the row fully off to the left. For example, expandedWidth 240 gives rowWidth 0
 * and translationExtra -240f.
 */
internal fun buildRailVisibilityState(railCollapsed: Boolean, expandedWidth: Int): RailVisibilityState {
    return RailVisibilityState(
        rowWidth = if (railCollapsed) 0 else expandedWidth,
        translationExtra = if (railCollapsed) -expandedWidth.toFloat() else 0f,
        toggleIconRes = if (railCollapsed) R.drawable.ic_chevron_right else R.drawable.ic_chevron_left,
    )
}

internal fun buildPanelVisibilityState(
    panel: MainPanel,
    toolsExpanded: Boolean,
): PanelVisibilityState {
    return PanelVisibilityState(
        overview = panel == MainPanel.OVERVIEW,
        chat = panel == MainPanel.CHAT,
        directory = panel == MainPanel.DIRECTORY,
        access = panel == MainPanel.ACCESS,
        chatCommandDeck = panel != MainPanel.CHAT && toolsExpanded,
        chatComposer = panel == MainPanel.OVERVIEW || toolsExpanded,
        settingsSheetChatCommands = panel == MainPanel.ACCESS,
        settingsSheetSystemTools = panel == MainPanel.DIRECTORY,
    )
}
