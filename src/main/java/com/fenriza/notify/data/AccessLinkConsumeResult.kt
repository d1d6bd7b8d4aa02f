/*
 * Result of consuming an access link: status and notes always present; session token, participant,
 * name, expiry and VPN profile may be null.
 */
package com.fenriza.notify.data

data class AccessLinkConsumeResult(
    val status: String,
    val sessionToken: String?,
    val participantId: String?,
    val displayName: String?,
    val expiresAt: String?,
    val vpnProfile: ViewerVpnProfile?,
    val notes: String,
)
