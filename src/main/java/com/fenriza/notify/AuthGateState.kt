/*
 * Plain holder of five visibility flags for the auth gate overlay and its buttons.
 */
package com.fenriza.notify

data class AuthGateState(
    val overlayVisible: Boolean,
    val activateAccessKeyButtonVisible: Boolean,
    val requestAccessCodeButtonVisible: Boolean,
    val authGateRequestCodeButtonVisible: Boolean,
    val authGateEmailFieldsVisible: Boolean,
)
