/*
 * Preflight outcome: either a request input to submit, or a blocking error message.
 */
package com.fenriza.notify.rs

sealed interface RedStarQueueSubmitPreflight {
    data class Allowed(val input: RedStarQueueRequestInput) : RedStarQueueSubmitPreflight
    data class Blocked(val errorMessage: String) : RedStarQueueSubmitPreflight
}
