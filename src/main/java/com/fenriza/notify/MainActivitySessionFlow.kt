/*
 * Turns the raw results of the access flows into plan objects that the caller then acts on:
 * session recovery on an HTTP status, access-code requests and polls, and QR and key consumption.
 * Each function picks one plan variant from its inputs alone and keeps no state. Server statuses
 * are compared as exact lowercase strings ("approved", "pending", "expired"), and any other value
 * falls into a failure or invalid branch. Most message texts are passed in by the caller and
 * carried through unchanged, so callers choose the wording.
 */
package com.fenriza.notify

import com.fenriza.notify.data.AccessCodeChallenge
import com.fenriza.notify.data.AccessLinkConsumeResult
import com.fenriza.notify.data.AccessQrConsumeResult
import com.fenriza.notify.data.PendingAccessCodeState
import java.net.HttpURLConnection

/**
 * Only HTTP 401 starts recovery; a null status (no response) and any other code, including 403, do
 * not.
 */
internal fun shouldRecoverSession(statusCode: Int?): Boolean {
    return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
}

/**
 * Recovery drops the bootstrap, the timeline, the selected channel id and the RS queue overview,
 * and collapses the tools.
 */
internal fun buildSessionRecoveryResetState(): SessionRecoveryResetState {
    return SessionRecoveryResetState(
        clearBootstrap = true,
        clearTimeline = true,
        toolsExpanded = false,
        clearSelectedChannelId = true,
        clearRsQueueOverview = true,
    )
}

internal fun deriveAccessCodeRequestResultPlan(
    challengeId: String?,
    code: String?,
    expiresAt: String?,
    pollAfterMs: Int?,
    notes: String?,
    errorMessage: String?,
    requestedNotice: String,
): AccessCodeRequestResultPlan {
    // Both the code and the challenge id must be non-blank; if either is missing, the result
    // counts as a failure even when no error message was given.
    return if (!code.isNullOrBlank() && !challengeId.isNullOrBlank()) {
        // A missing interval defaults to 3,000 ms, and the same value goes into both the pending
        // state and the plan so they cannot differ; an explicit 0 is kept as it is.
        val resolvedPollInterval = pollAfterMs ?: 3_000
        AccessCodeRequestResultPlan.Requested(
            pendingState = PendingAccessCodeState(
                challengeId = challengeId,
                code = code,
                expiresAt = expiresAt.orEmpty(),
                pollAfterMs = resolvedPollInterval,
            ),
            pollAfterMs = resolvedPollInterval,
            noticeMessage = requestedNotice,
            statusMessage = notes,
        )
    } else {
        // The server error text is preferred, and a fixed fallback is used only when it is null.
        AccessCodeRequestResultPlan.Failed(
            errorMessage = errorMessage ?: "Не удалось запросить код доступа.",
        )
    }
}

internal fun deriveAccessQrConsumePlan(
    payload: AccessQrConsumeResult?,
    errorMessage: String?,
    failedMessage: String,
    notApprovedMessage: String,
    restartNoticeMessage: String,
): AccessQrConsumePlan {
    // A null payload means no usable response, so the caller's error text wins over the generic
    // failedMessage.
    return if (payload == null) {
        AccessQrConsumePlan.Failed(
            errorMessage = errorMessage ?: failedMessage,
        )
    } else if (payload.status == "approved" && !payload.authToken.isNullOrBlank()) {
        AccessQrConsumePlan.RestartWithImportedKey(
            authToken = payload.authToken,
            noticeMessage = restartNoticeMessage,
        )
    } else {
        // Server notes are shown when present; blank notes give notApprovedMessage.
        AccessQrConsumePlan.Failed(
            errorMessage = payload.notes.ifBlank { notApprovedMessage },
        )
    }
}

internal fun deriveAccessKeyConsumePlan(
    authToken: String,
    payload: AccessLinkConsumeResult?,
    errorMessage: String?,
    silentFailure: Boolean,
    recoveryMode: Boolean,
    silentSuccess: Boolean,
    importedFromDeepLink: Boolean,
    missingInputMessage: String,
    activationFailedMessage: String,
    importedNotice: String,
    activatedNotice: String,
): AccessKeyConsumePlan {
    // The trimmed token is what gets checked and what is stored as storedAccessKey.
    val normalizedAuthToken = authToken.trim()
    // The checks run in order: blank input stops before the payload is examined, and a null
    // payload stops before its status is read.
    return when {
        // The same value, silentFailure, hides the error text in every Blocked branch, while the
        // block itself still happens.
        normalizedAuthToken.isBlank() -> AccessKeyConsumePlan.Blocked(
            errorMessage = if (silentFailure) null else missingInputMessage,
            clearStoredAccessKey = false,
        )

        // The stored key is left in place when the input is empty or no payload came back, because
        // no server verdict about the key was received.
        payload == null -> AccessKeyConsumePlan.Blocked(
            errorMessage = if (silentFailure) null else errorMessage ?: activationFailedMessage,
            clearStoredAccessKey = false,
        )

        // Activation needs both an "approved" status and a non-blank session token.
        payload.status == "approved" && !payload.sessionToken.isNullOrBlank() -> {
            AccessKeyConsumePlan.Activated(
                sessionToken = payload.sessionToken,
                storedAccessKey = normalizedAuthToken,
                participantId = payload.participantId,
                vpnProfile = payload.vpnProfile,
                noticeMessage = if (silentSuccess) {
                    null
                } else {
                    // When silentSuccess is false, the notice is chosen by
                    // resolveAccessKeySuccessNotice from the deep-link flag and the two caller
                    // texts.
                    resolveAccessKeySuccessNotice(
                        importedFromDeepLink,
                        importedNotice,
                        activatedNotice,
                    )
                },
            )
        }

        else -> AccessKeyConsumePlan.Blocked(
            errorMessage = if (silentFailure) null else payload.notes.ifBlank { activationFailedMessage },
            clearStoredAccessKey = shouldClearStoredAccessKey(
                recoveryMode = recoveryMode,
                status = payload.status,
            ),
        )
    }
}

internal fun deriveAccessCodePollPlan(
    challenge: AccessCodeChallenge?,
    fallbackMessage: String,
    approvedMessage: String,
    expiredMessage: String,
    invalidMessage: String,
): AccessCodePollPlan {
    // With no challenge to poll, the plan is Idle with the caller's fallback text and no status
    // check.
    if (challenge == null) {
        return AccessCodePollPlan.Idle(
            message = fallbackMessage,
        )
    }
    // The server's own notes reach the user only for "pending"; every other status shows a
    // caller-supplied message.
    return when (challenge.status) {
        "expired" -> AccessCodePollPlan.Expired(
            statusMessage = expiredMessage,
        )

        "pending" -> AccessCodePollPlan.Pending(
            pendingCode = challenge.code,
            expiresAt = challenge.expiresAt,
            statusMessage = challenge.notes,
            nextPollAfterMs = 3_000,
        )

        "approved" -> AccessCodePollPlan.Approved(
            approvedMessage,
            challenge.authToken,
        )

        else -> AccessCodePollPlan.Invalid(
            statusMessage = invalidMessage,
        )
    }
}
