/*
 * Describes one battlefield node with integer q and r coordinates, float offsets and three
 * optional text fields.
 */
package com.fenriza.notify.data

data class WhiteStarBattlefieldNode(
    val id: String,
    val kind: String,
    val q: Int,
    val r: Int,
    val team: String,
    val size: String,
    val label: String?,
    val accent: String?,
    val details: String?,
    val offsetX: Float,
    val offsetY: Float,
)
