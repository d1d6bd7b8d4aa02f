/*
 * A manual credential is exactly one case: an access key, a QR token, or missing.
 */
package com.fenriza.notify.data

sealed class ManualCredential {
    data class AccessKey(val value: String) : ManualCredential()
    data class QrToken(val value: String) : ManualCredential()
    data object Missing : ManualCredential()
}
