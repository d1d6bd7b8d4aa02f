/*
 * Holds a battlefield's integer radius, orientation text, node list and optional notes.
 */
package com.fenriza.notify.data

data class WhiteStarBattlefield(
    val radius: Int,
    val orientation: String,
    val nodes: List<WhiteStarBattlefieldNode>,
    val notes: String?,
)
