package com.fenriza.notify

import com.fenriza.notify.data.AccessCodeChallenge
import com.fenriza.notify.data.AccessLinkConsumeResult
import com.fenriza.notify.data.AccessQrConsumeResult
import com.fenriza.notify.data.PendingAccessCodeState

/**
 * Only 401 starts recovery. A null code or any other status leaves the session untouched.
 */
internal fun shouldRecoverSession(statusCode: Int?): Boolean {
    return statusCode == 401
}

/**
 * Recovery clears the pending code and access check, and re-enables the auto-activation attempt.
 * It suppresses the secure VPN prompt and asks for a refresh on create.
 */
internal fun buildSessionRecoveryResetState(): SessionRecoveryResetState {
    return SessionRecoveryResetState(
        clearPendingCode = true,
        clearAccessCheck = true,
        setAutoActivationAttempted = false,
        setSecureVpnPromptDismissed = true,
        setRefreshOnCreateRequested = true,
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
    // Both code and challengeId must be non-blank. If either is missing, the result is Failed.
    return if (!code.isNullOrBlank() && !challengeId.isNullOrBlank()) {
        // 3_000 ms is used when the server sends no interval. The same value goes into the stored
        // state and the plan, so they cannot disagree. A null expiresAt is stored as "".
        val resolvedPollInterval = pollAfterMs ?: 3_000
        AccessCodeRequestResultPlan.Requested(
            pendingState = PendingAccessCodeState(
                challengeId = challengeId,
                code = code,
                expiresAt = expiresAt.orEmpty(),
                pollAfterMs = resolvedPollInterval,
            ),
            pollAfterMs = resolvedPollInterval,
            notice = requestedNotice,
            statusMessage = notes,
        )
    } else {
        AccessCodeRequestResultPlan.Failed(
            statusMessage = errorMessage ?: "Не удалось запросить код доступа.",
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
    return if (payload == null) {
        AccessQrConsumePlan.Failed(
            statusMessage = errorMessage ?: failedMessage,
        )
    } else if (payload.status == "approved" && !payload.authToken.isNullOrBlank()) {
        AccessQrConsumePlan.RestartWithImportedKey(
            authToken = payload.authToken,
            notice = restartNoticeMessage,
        )
    } else {
        AccessQrConsumePlan.Failed(
            statusMessage = payload.notes.ifBlank { notApprovedMessage },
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
    // The trimmed token is what gets checked and what is stored as currentAccessKey.
    val normalizedAuthToken = authToken.trim()
    return when {
        // Blank input and a null payload never clear the stored key. Only the final branch can,
        // and only as shouldClearStoredAccessKey decides. silentFailure nulls the message in every
        // Blocked branch.
        normalizedAuthToken.isBlank() -> AccessKeyConsumePlan.Blocked(
            statusMessage = if (silentFailure) null else missingInputMessage,
            shouldClearStoredAccessKey = false,
        )

        payload == null -> AccessKeyConsumePlan.Blocked(
            statusMessage = if (silentFailure) null else errorMessage ?: activationFailedMessage,
            shouldClearStoredAccessKey = false,
        )

        payload.status == "approved" && !payload.sessionToken.isNullOrBlank() -> {
            AccessKeyConsumePlan.Activated(
                sessionToken = payload.sessionToken,
                currentAccessKey = normalizedAuthToken,
                playerId = payload.participantId,
                vpnProfile = payload.vpnProfile,
                notice = if (silentSuccess) {
                    null
                } else {
                    resolveAccessKeySuccessNotice(
                        importedFromDeepLink,
                        importedNotice,
                        activatedNotice,
                    )
                },
            )
        }

        else -> AccessKeyConsumePlan.Blocked(
            statusMessage = if (silentFailure) null else payload.notes.ifBlank { activationFailedMessage },
            shouldClearStoredAccessKey = shouldClearStoredAccessKey(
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
    // A null challenge gives Idle, not Expired, so no expiry is reported when there is no
    // response.
    if (challenge == null) {
        return AccessCodePollPlan.Idle(
            statusMessage = fallbackMessage,
        )
    }
    // Pending always polls again after 3_000 ms, whatever the challenge says. Any status outside
    // the three known ones maps to Invalid.
    return when (challenge.status) {
        "expired" -> AccessCodePollPlan.Expired(
            statusMessage = expiredMessage,
        )

        "pending" -> AccessCodePollPlan.Pending(
            code = challenge.code,
            expiresAt = challenge.expiresAt,
            notes = challenge.notes,
            pollAfterMs = 3_000,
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
