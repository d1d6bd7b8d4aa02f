/*
 * Result of a composer command: either a message to prefill plus a notice to show, or an error
 * that blocks it.
 */
package com.fenriza.notify.command

sealed interface CommandComposerPlan {
    data class Prefill(
        val message: String,
        val noticeMessage: String
    ) : CommandComposerPlan

    data class Blocked(
        val errorMessage: String
    ) : CommandComposerPlan
}
