/*
 * Immutable snapshot of the main screen's state, passed around as one value: five status kinds,
 * followed by one enabled flag per action control.
 */
package com.fenriza.notify

internal data class MainControlState(
    val mainStatus: MainStatusKind,
    val notificationsStatus: ToggleStatusKind,
    val backgroundModeStatus: ToggleStatusKind,
    val vpnPermissionStatus: ToggleStatusKind,
    val vpnProfileStatus: VpnProfileStatusKind,
    val activateAccessKeyEnabled: Boolean,
    val requestAccessCodeEnabled: Boolean,
    val sendEnabled: Boolean,
    val refreshEnabled: Boolean,
    val markReadEnabled: Boolean,
    val sendBroadcastEnabled: Boolean,
    val prefillPingEnabled: Boolean,
    val submitBattleResultEnabled: Boolean,
    val whiteStarPublishTaskEnabled: Boolean,
    val whiteStarPrefillTimerEnabled: Boolean,
    val whiteStarPrefillStatusEnabled: Boolean,
    val vpnToggleEnabled: Boolean,
)
