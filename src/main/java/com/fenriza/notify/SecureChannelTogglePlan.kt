/*
 * Closed set of four stateless plans, so a when over it needs no else branch.
 */
package com.fenriza.notify

sealed interface SecureChannelTogglePlan {
    data object StartTunnel : SecureChannelTogglePlan
    data object SyncVpnProfileAndStart : SecureChannelTogglePlan
    data object RequestVpnPermission : SecureChannelTogglePlan
    data object StopTunnel : SecureChannelTogglePlan
}
