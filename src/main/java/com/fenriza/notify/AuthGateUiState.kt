/*
 * Output of deriveAuthGateUiState: overlay and key-layout visibility plus button visibility and
 * enablement.
 */
package com.fenriza.notify

data class AuthGateUiState(
    val overlayVisible: Boolean,
    val keyLayoutVisible: Boolean,
    val activateButtonVisible: Boolean,
    val codeButtonEnabled: Boolean,
    val qrButtonEnabled: Boolean,
    val activateButtonEnabled: Boolean,
)
