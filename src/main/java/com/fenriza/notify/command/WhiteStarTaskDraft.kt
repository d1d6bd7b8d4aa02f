package com.fenriza.notify.command

/**
 * Title and body of a White Star task, as built from the task fields.
 */
data class WhiteStarTaskDraft(
    val title: String,
    val body: String,
)
