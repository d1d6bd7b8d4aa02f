/*
 * Two-state status telling whether a VPN profile is ready or missing.
 */
package com.fenriza.notify

internal enum class VpnProfileStatusKind {
    READY,
    MISSING,
}
