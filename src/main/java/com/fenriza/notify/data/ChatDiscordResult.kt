/*
 * Read-only record of player names, a red star level, a score delta and an optional mode.
 */
package com.fenriza.notify.data

data class ChatDiscordResult(
    val players: List<String>,
    val redStarLevel: Int,
    val scoreDelta: Long,
    val mode: String?,
)
