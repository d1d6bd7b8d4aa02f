/*
 * Groups a pending challenge's ID, code, expiry text and polling delay in milliseconds.
 */
package com.fenriza.notify.data

data class PendingAccessCodeState(
    val challengeId: String,
    val code: String,
    val expiresAt: String,
    val pollAfterMs: Int,
)
