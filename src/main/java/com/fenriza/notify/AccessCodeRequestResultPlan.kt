/*
 * Outcome of requesting an access code: either an error message, or the pending state plus a poll
 * delay and messages to show.
 */
package com.fenriza.notify

import com.fenriza.notify.data.PendingAccessCodeState

internal sealed interface AccessCodeRequestResultPlan {
    data class Failed(
        val errorMessage: String,
    ) : AccessCodeRequestResultPlan

    data class Requested(
        val pendingState: PendingAccessCodeState,
        val pollAfterMs: Int,
        val noticeMessage: String,
        val statusMessage: String?,
    ) : AccessCodeRequestResultPlan
}
