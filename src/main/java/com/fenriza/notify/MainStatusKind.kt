/*
 * Lists six status kinds; each constant's ordinal follows its declaration order.
 */
package com.fenriza.notify

enum class MainStatusKind {
    SYNCING,
    MISSING_SESSION,
    VPN_ACTIVE,
    READY_CHAT,
    READY,
    PERMISSION_REQUIRED,
}
