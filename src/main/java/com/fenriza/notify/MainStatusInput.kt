/*
 * Groups, as one immutable value, the flags that describe a screen's state: loading flags,
 * session, VPN and bootstrap state, settings toggles, the message composer and channel choice, and
 * whether each field of the signal, battle and white-star forms is filled.
 */
package com.fenriza.notify

/**
 * As a data class, two snapshots with identical fields compare equal, and copy() can change single
 * fields; both channel fields may be null, and the constructor accepts any selectedPilotCount,
 * including zero or negative values.
 */
data class MainStatusInput(
    val accessLinkLoading: Boolean,
    val accessCodeLoading: Boolean,
    val bootstrapLoading: Boolean,
    val timelineLoading: Boolean,
    val vpnProfileLoading: Boolean,
    val hasSessionToken: Boolean,
    val vpnActive: Boolean,
    val hasBootstrap: Boolean,
    val notificationsEnabled: Boolean,
    val backgroundModeEnabled: Boolean,
    val selectedChannelId: String?,
    val composerHasText: Boolean,
    val composerHasAttachment: Boolean,
    val selectedChannelKind: String?,
    val markingRead: Boolean,
    val signalSending: Boolean,
    val signalTitleFilled: Boolean,
    val signalBodyFilled: Boolean,
    val battleSubmitting: Boolean,
    val battleTotalScoreFilled: Boolean,
    val battleBattlesFilled: Boolean,
    val selectedPilotCount: Int,
    val isWhiteStarShortcut: Boolean,
    val whiteStarTaskFilled: Boolean,
    val whiteStarPilotFilled: Boolean,
    val whiteStarDirectiveFilled: Boolean,
    val whiteStarEtaFilled: Boolean,
    val whiteStarChannelResolved: Boolean,
    val hasVpnProfile: Boolean,
    val vpnAllowed: Boolean,
    val apiBaseUrlFilled: Boolean,
    val accessKeyFilled: Boolean,
)
