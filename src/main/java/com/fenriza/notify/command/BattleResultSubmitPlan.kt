/*
 * Result of checking battle result input: either parsed numbers ready to submit, with an optional
 * delta, or an error to show.
 */
package com.fenriza.notify.command

sealed interface BattleResultSubmitPlan {
    data class Submit(
        val totalScore: Int,
        val battlesPlayed: Int,
        val deltaScore: Int?
    ) : BattleResultSubmitPlan

    data class Blocked(
        val errorMessage: String
    ) : BattleResultSubmitPlan
}
