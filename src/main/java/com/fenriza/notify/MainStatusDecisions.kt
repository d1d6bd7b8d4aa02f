/*
 * Turns one MainStatusInput snapshot into a MainControlState: one headline status picked by
 * priority, a readiness kind for each setting, and an enable flag for each action. The function
 * reads only its input and keeps no state, so the caller can rebuild the whole state after any
 * input change.
 */
package com.fenriza.notify

internal fun deriveMainControlState(input: MainStatusInput): MainControlState {
    // The first matching branch wins, so any loading flag shows SYNCING ahead of every other
    // check; a loading timeline with no session token still yields SYNCING.
    val mainStatus = when {
        input.accessLinkLoading || input.accessCodeLoading || input.bootstrapLoading ||
            input.timelineLoading || input.vpnProfileLoading -> MainStatusKind.SYNCING
        !input.hasSessionToken -> MainStatusKind.MISSING_SESSION
        // This check runs only once a session token exists, so a missing session hides disabled
        // notifications.
        !input.notificationsEnabled -> MainStatusKind.PERMISSION_REQUIRED
        // An active VPN outranks a loaded bootstrap, so READY_CHAT shows only while the VPN is
        // off.
        input.vpnActive -> MainStatusKind.VPN_ACTIVE
        input.hasBootstrap -> MainStatusKind.READY_CHAT
        // Notifications are already known to be enabled at this point, because the earlier check
        // caught false, so this branch always matches and the else is never reached.
        input.notificationsEnabled -> MainStatusKind.READY
        else -> MainStatusKind.PERMISSION_REQUIRED
    }

    // Sending needs a selected channel whose kind is not "system", plus text or an attachment. The
    // VPN toggle stays enabled while no VPN is active or a profile exists.
    return MainControlState(
        mainStatus = mainStatus,
        notificationsStatus = if (input.notificationsEnabled) {
            ToggleStatusKind.READY
        } else {
            ToggleStatusKind.ACTION_REQUIRED
        },
        backgroundModeStatus = if (input.backgroundModeEnabled) {
            ToggleStatusKind.READY
        } else {
            ToggleStatusKind.ACTION_REQUIRED
        },
        vpnPermissionStatus = if (input.vpnAllowed) {
            ToggleStatusKind.READY
        } else {
            ToggleStatusKind.ACTION_REQUIRED
        },
        vpnProfileStatus = if (input.vpnActive || input.hasVpnProfile) {
            VpnProfileStatusKind.READY
        } else {
            VpnProfileStatusKind.MISSING
        },
        activateAccessKeyEnabled = !input.accessLinkLoading && input.apiBaseUrlFilled && input.accessKeyFilled,
        requestAccessCodeEnabled = !input.accessCodeLoading && !input.accessLinkLoading && input.apiBaseUrlFilled,
        refreshEnabled = !input.bootstrapLoading &&
            !input.timelineLoading,
        markReadEnabled = !input.markingRead &&
            !input.selectedChannelId.isNullOrBlank() &&
            input.hasSessionToken,
        sendEnabled = !input.accessLinkLoading &&
            !input.timelineLoading &&
            !input.selectedChannelId.isNullOrBlank() &&
            (input.composerHasText || input.composerHasAttachment) &&
            input.selectedChannelKind != "system" &&
            input.hasSessionToken,
        sendBroadcastEnabled = !input.signalSending && input.hasSessionToken,
        prefillPingEnabled = input.selectedPilotCount > 0,
        submitBattleResultEnabled = !input.battleSubmitting &&
            input.hasSessionToken &&
            input.battleTotalScoreFilled &&
            input.battleBattlesFilled,
        whiteStarPublishTaskEnabled = !input.signalSending && input.hasSessionToken && input.isWhiteStarShortcut &&
            input.whiteStarTaskFilled &&
            input.whiteStarPilotFilled &&
            input.whiteStarDirectiveFilled &&
            input.whiteStarChannelResolved,
        whiteStarPrefillTimerEnabled = input.hasSessionToken && input.isWhiteStarShortcut &&
            input.whiteStarPilotFilled &&
            input.whiteStarEtaFilled,
        whiteStarPrefillStatusEnabled = input.hasSessionToken && input.isWhiteStarShortcut &&
            input.whiteStarTaskFilled,
        vpnToggleEnabled = input.hasSessionToken && (input.hasVpnProfile || !input.vpnActive),
    )
}
