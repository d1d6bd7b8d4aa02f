/*
 * Flags for allowed message actions; hasAnyAction is true when at least one is set.
 */
package com.fenriza.notify

data class MessageActionAvailability(
    val canReact: Boolean,
    val canReply: Boolean,
    val canDelete: Boolean,
    val canExtendQueue: Boolean,
) {
    val hasAnyAction: Boolean
        get() = canReact || canReply || canDelete || canExtendQueue
}
