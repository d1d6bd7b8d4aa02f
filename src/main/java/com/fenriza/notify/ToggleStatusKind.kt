/*
 * Two-state status for a toggle: ready, or needing user action.
 */
package com.fenriza.notify

internal enum class ToggleStatusKind {
    READY,
    ACTION_REQUIRED,
}
