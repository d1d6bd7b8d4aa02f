/*
 * Possible outcomes for manual credential input: nothing usable, a QR token, an access key, or
 * input awaiting legal consent.
 */
package com.fenriza.notify

internal sealed interface ManualCredentialPlan {
    data object Missing : ManualCredentialPlan
    data class ConsumeQrToken(val qrToken: String) : ManualCredentialPlan
    data class ConsumeAccessKey(val accessKey: String) : ManualCredentialPlan
    data class RequireLegalConsent(val normalizedInput: String) : ManualCredentialPlan
}
