package com.fenriza.notify.command

/**
 * Title and body of the roll-call signal, both fixed text.
 */
data class RollCallDraft(
    val title: String,
    val body: String,
)
