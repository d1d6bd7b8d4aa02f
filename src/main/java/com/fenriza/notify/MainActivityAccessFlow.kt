/*
 * Pure decision functions for the sign-in gate turn session state, typed credential text and
 * legal-consent versions into plain state or plan values, and the caller acts on them.
 * deriveManualCredentialPlan trims the input and checks consent before it hands the text to
 * deriveAuthorizedCredentialPlan, which asks resolveManualCredential what kind of credential it
 * is.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ManualCredential
import com.fenriza.notify.data.resolveManualCredential

/**
 * The overlay, the activate-key button and both request-code buttons follow sessionMissing, while
 * the email fields are always hidden here (no email sign-in exists).
 */
internal fun deriveAuthGateState(sessionMissing: Boolean): AuthGateState {
    return AuthGateState(
        overlayVisible = sessionMissing,
        activateAccessKeyButtonVisible = sessionMissing,
        requestAccessCodeButtonVisible = sessionMissing,
        authGateRequestCodeButtonVisible = sessionMissing,
        authGateEmailFieldsVisible = false,
    )
}

internal fun deriveManualCredentialPlan(
    rawInput: String,
    acceptedLegalVersion: String,
    currentLegalConsentVersion: String,
): ManualCredentialPlan {
    // Trimming first means whitespace-only input ends as Missing, and the trimmed text is what
    // every later plan carries.
    val normalizedInput = rawInput.trim()
    if (normalizedInput.isBlank()) {
        return ManualCredentialPlan.Missing
    }
    // Consent is checked before the credential is parsed, so any version mismatch returns
    // RequireLegalConsent with the trimmed input, even for text that would not resolve.
    if (acceptedLegalVersion != currentLegalConsentVersion) {
        return ManualCredentialPlan.RequireLegalConsent(normalizedInput)
    }
    return deriveAuthorizedCredentialPlan(normalizedInput)
}

/**
 * Callable directly once consent is settled; a Missing result from the resolver maps to the
 * Missing plan.
 */
internal fun deriveAuthorizedCredentialPlan(rawInput: String): ManualCredentialPlan {
    return when (val credential = resolveManualCredential(rawInput)) {
        is ManualCredential.QrToken -> ManualCredentialPlan.ConsumeQrToken(credential.value)
        is ManualCredential.AccessKey -> ManualCredentialPlan.ConsumeAccessKey(credential.value)
        ManualCredential.Missing -> ManualCredentialPlan.Missing
    }
}

internal fun shouldClearStoredAccessKey(
    recoveryMode: Boolean,
    status: String,
): Boolean {
    // Set membership is case-sensitive, so with recoveryMode true, "expired" gives true but
    // "Expired" gives false.
    return recoveryMode && status in setOf("expired", "invalid", "used")
}

internal fun resolveAccessKeySuccessNotice(
    importedFromDeepLink: Boolean,
    importedNotice: String,
    activatedNotice: String,
): String {
    return if (importedFromDeepLink) importedNotice else activatedNotice
}
