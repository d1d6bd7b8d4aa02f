/*
 * Result of checking whether a queue action may proceed, with its error text.
 */
package com.fenriza.notify.rs

internal sealed interface RedStarQueueActionPreflight {
    data object Allowed : RedStarQueueActionPreflight
    data class Blocked(val errorMessage: String) : RedStarQueueActionPreflight
}
