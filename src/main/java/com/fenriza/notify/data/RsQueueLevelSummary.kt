/*
 * Pairs one red-star level with the count waiting at it.
 */
package com.fenriza.notify.data

data class RsQueueLevelSummary(
    val redStarLevel: Int,
    val waitingCount: Int,
)
