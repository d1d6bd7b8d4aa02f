/*
 * Sealed set of five poll outcomes, so an exhaustive when over it must handle each one.
 */
package com.fenriza.notify

internal sealed interface AccessCodePollPlan {
    data class Idle(
        val message: String? = null,
    ) : AccessCodePollPlan

    data class Expired(
        val statusMessage: String,
    ) : AccessCodePollPlan

    /**
     * Only this case schedules another poll, and the other cases carry no delay.
     */
    data class Pending(
        val pendingCode: String?,
        val expiresAt: String?,
        val statusMessage: String?,
        val nextPollAfterMs: Int,
    ) : AccessCodePollPlan

    data class Approved(
        val statusMessage: String,
        val authToken: String?,
    ) : AccessCodePollPlan

    data class Invalid(
        val statusMessage: String,
    ) : AccessCodePollPlan
}
