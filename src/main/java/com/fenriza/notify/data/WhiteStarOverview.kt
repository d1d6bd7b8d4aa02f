/*
 * Bundles a WhiteStarOperation with its battlefield, which may be null, and free-text notes.
 */
package com.fenriza.notify.data

data class WhiteStarOverview(
    val operation: WhiteStarOperation,
    val battlefield: WhiteStarBattlefield?,
    val notes: String,
)
