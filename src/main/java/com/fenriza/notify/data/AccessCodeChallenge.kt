/*
 * State of one access-code challenge; every field but id, status and notes may be null.
 */
package com.fenriza.notify.data

data class AccessCodeChallenge(
  val challengeId: String,
  val status: String,
  val code: String?,
  val authToken: String?,
  val participantId: String?,
  val displayName: String?,
  val expiresAt: String?,
  val botUrl: String?,
  val notes: String,
)
