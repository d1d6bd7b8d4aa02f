/*
 * Bootstrap outcome: a failure message, or readiness with an optional channel, an optional
 * participant id and a tools-collapse flag.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatChannel

sealed interface BootstrapLoadPlan {
    data class Failed(val errorMessage: String) : BootstrapLoadPlan
    data class Ready(
        val preferredChannel: ChatChannel?,
        val viewerParticipantId: String?,
        val shouldCollapseTools: Boolean,
    ) : BootstrapLoadPlan
}
