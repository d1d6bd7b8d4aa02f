/*
 * Pairs a visibility flag with author and body text, neither of which is nullable.
 */
package com.fenriza.notify

data class ReplyComposerState(
    val visible: Boolean,
    val authorText: String,
    val bodyText: String,
)
