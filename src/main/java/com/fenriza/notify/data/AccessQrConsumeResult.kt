/*
 * Result of consuming an access QR code; status and notes always present, token, identity and
 * expiry may be null.
 */
package com.fenriza.notify.data

data class AccessQrConsumeResult(
    val status: String,
    val authToken: String?,
    val participantId: String?,
    val displayName: String?,
    val expiresAt: String?,
    val notes: String,
)
