/*
 * Immutable data class with a chat channel's id, slug, title, kind, visibility and slow-mode
 * seconds; equality compares every field.
 */
package com.fenriza.notify.data

data class ChatChannelDetail(
    val id: String,
    val slug: String,
    val title: String,
    val kind: String,
    val visibility: String,
    val slowModeSeconds: Int,
)
