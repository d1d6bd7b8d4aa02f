/*
 * Gathers the five system flags into one snapshot and decides the next step for the secure-channel
 * toggle from the tunnel, permission and profile state.
 */
package com.fenriza.notify

internal fun buildSystemStatusSnapshot(
    notificationsEnabled: Boolean,
    backgroundModeEnabled: Boolean,
    vpnAllowed: Boolean,
    vpnActive: Boolean,
    hasVpnProfile: Boolean,
): SystemStatusSnapshot {
    return SystemStatusSnapshot(
        notificationsEnabled = notificationsEnabled,
        backgroundModeEnabled = backgroundModeEnabled,
        vpnAllowed = vpnAllowed,
        vpnActive = vpnActive,
        hasVpnProfile = hasVpnProfile,
    )
}

internal fun deriveSecureChannelTogglePlan(
    vpnActive: Boolean,
    vpnPermissionGranted: Boolean,
    hasVpnProfile: Boolean,
): SecureChannelTogglePlan {
    // Order matters: a running tunnel is always stopped first; permission is checked before the
    // profile, so a missing profile is only synced once permission is granted.
    return when {
        vpnActive -> SecureChannelTogglePlan.StopTunnel
        !vpnPermissionGranted -> SecureChannelTogglePlan.RequestVpnPermission
        // Example: tunnel off, permission granted and no profile leads to fetching the profile and
        // then starting the tunnel.
        !hasVpnProfile -> SecureChannelTogglePlan.SyncVpnProfileAndStart
        else -> SecureChannelTogglePlan.StartTunnel
    }
}
