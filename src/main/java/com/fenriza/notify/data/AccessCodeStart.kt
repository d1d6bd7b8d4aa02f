/*
 * A started access-code challenge, including a millisecond delay before polling.
 */
package com.fenriza.notify.data

data class AccessCodeStart(
  val challengeId: String,
  val status: String,
  val code: String,
  val expiresAt: String,
  val pollAfterMs: Int,
  val botUrl: String?,
  val notes: String,
)
