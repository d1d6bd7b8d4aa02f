/*
 * Keeps a pending access-code challenge in preferences, clears it, and sorts manual credential
 * input into kinds.
 */
package com.fenriza.notify.data

/**
 * Pending only while a challenge id is stored and there is no session token yet.
 */
fun hasPendingAccessCode(preferences: NebulaPreferences, hasSessionToken: Boolean): Boolean {
  return preferences.pendingAccessChallengeId.isNotBlank() && !hasSessionToken
}

fun savePendingAccessCode(preferences: NebulaPreferences, state: PendingAccessCodeState) {
  preferences.pendingAccessChallengeId = state.challengeId
  preferences.pendingAccessCode = state.code
  preferences.pendingAccessCodeExpiresAt = state.expiresAt
}

fun clearPendingAccessCode(preferences: NebulaPreferences) {
  preferences.pendingAccessChallengeId = ""
  preferences.pendingAccessCode = ""
  preferences.pendingAccessCodeExpiresAt = ""
}

fun resolveManualCredential(rawInput: String): ManualCredential {
  val trimmed = rawInput.trim()
  val qrToken = extractQrToken(rawInput)
  // A QR token wins only if extraction changed the input; one equal to the trimmed text falls
  // through to key parsing.
  if (qrToken.isNotBlank() && qrToken != trimmed) {
    return ManualCredential.QrToken(qrToken)
  }

  val accessKey = extractAccessKey(rawInput)
  return if (accessKey.isBlank()) ManualCredential.Missing else ManualCredential.AccessKey(accessKey)
}
