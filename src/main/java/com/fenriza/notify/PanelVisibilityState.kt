/*
 * Carries eight boolean flags as one immutable value, and the generated equality and copy cover
 * every flag.
 */
package com.fenriza.notify

data class PanelVisibilityState(
    val overviewVisible: Boolean,
    val chatVisible: Boolean,
    val directoryVisible: Boolean,
    val accessVisible: Boolean,
    val collapseTools: Boolean,
    val commandLaunchSelected: Boolean,
    val shouldLoadRedStarQueue: Boolean,
    val shouldLoadAppPlayerDirectory: Boolean,
)
