/*
 * Reports a named queue action with the resulting overview; the request and matched group may be
 * null.
 */
package com.fenriza.notify.data

data class RsQueueActionResult(
    val action: String,
    val overview: RsQueueOverview,
    val request: RsQueueRequest?,
    val matchedGroup: RsQueueMatchGroup?,
    val notes: String,
)
