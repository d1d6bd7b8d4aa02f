/*
 * Outcome of a chat shortcut: refresh, open a given ChatChannel, or block with an error message.
 */
package com.fenriza.notify

import com.fenriza.notify.data.ChatChannel

sealed interface ActivateChatShortcutPlan {
    data object Refresh : ActivateChatShortcutPlan
    data class OpenChannel(val channel: ChatChannel) : ActivateChatShortcutPlan
    data class Blocked(val errorMessage: String) : ActivateChatShortcutPlan
}
