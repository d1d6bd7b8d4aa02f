package com.fenriza.notify

/**
 * Point-in-time booleans for notifications, background mode, and VPN permission, activity and
 * profile.
 */
data class SystemStatusSnapshot(
    val notificationsEnabled: Boolean,
    val backgroundModeEnabled: Boolean,
    val vpnAllowed: Boolean,
    val vpnActive: Boolean,
    val hasVpnProfile: Boolean
)
