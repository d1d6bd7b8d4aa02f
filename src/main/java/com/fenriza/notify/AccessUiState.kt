/*
 * Pure mappers from session flags and caller-supplied strings to UI state for the auth gate and
 * the access-code panel.
 */
package com.fenriza.notify

fun deriveAuthGateUiState(
    sessionMissing: Boolean,
    authGateManualMode: Boolean,
    accessLinkLoading: Boolean,
    manualKeyFilled: Boolean,
): AuthGateUiState {
    // Key entry and the activate button appear only when the session is missing and manual mode is
    // on.
    val manualGate = sessionMissing && authGateManualMode
    return AuthGateUiState(
        overlayVisible = sessionMissing,
        keyLayoutVisible = manualGate,
        activateButtonVisible = manualGate,
        codeButtonEnabled = !accessLinkLoading,
        qrButtonEnabled = !accessLinkLoading,
        activateButtonEnabled = !accessLinkLoading && manualKeyFilled,
    )
}

fun deriveAccessCodeUiState(
    hasSessionToken: Boolean,
    pendingCode: String,
    expiresLabel: String,
    messageOverride: String?,
    sessionActiveText: String,
    accessKeyActivatedNotice: String,
    idleText: String,
    idleHintText: String,
    waitingText: String,
): AccessCodeUiState {
    // A pending code outranks an existing token, so the active-session text shows only when no
    // code is pending.
    if (hasSessionToken && pendingCode.isBlank()) {
        return AccessCodeUiState(
            sessionActiveText,
            messageOverride ?: accessKeyActivatedNotice,
        )
    }
    if (pendingCode.isBlank()) {
        return AccessCodeUiState(
            idleText,
            messageOverride ?: idleHintText,
        )
    }
    val metaText =
        when {
            // Unlike the ?: fallbacks above, a blank override is skipped here; for example,
            // override "Sent" with label "5 min" yields both on two lines.
            !messageOverride.isNullOrBlank() && expiresLabel.isNotBlank() -> "$messageOverride\n$expiresLabel"
            !messageOverride.isNullOrBlank() -> messageOverride
            expiresLabel.isNotBlank() -> expiresLabel
            else -> waitingText
        }
    return AccessCodeUiState(
        pendingCode,
        metaText,
    )
}
