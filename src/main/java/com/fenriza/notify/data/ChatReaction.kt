/*
 * Immutable tally for one emoji reaction, including whether the viewer reacted.
 */
package com.fenriza.notify.data

data class ChatReaction(
    val emojiKey: String,
    val count: Int,
    val reactedByViewer: Boolean,
    val reactedByDisplayNames: List<String>
)
