/*
 * Result of consuming an access key: either activation with a session token, or a block that says
 * whether the stored key should be cleared.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ViewerVpnProfile

internal sealed interface AccessKeyConsumePlan {
    data class Activated(
        val sessionToken: String,
        val storedAccessKey: String,
        val participantId: String?,
        val vpnProfile: ViewerVpnProfile?,
        val noticeMessage: String?,
    ) : AccessKeyConsumePlan

    data class Blocked(
        val errorMessage: String?,
        val clearStoredAccessKey: Boolean,
    ) : AccessKeyConsumePlan
}
