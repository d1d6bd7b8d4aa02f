/*
 * Holds the entries to list and which picker controls the selector shows.
 */
package com.fenriza.notify.recipient

import com.fenriza.notify.data.PilotDirectoryEntry

internal data class RecipientSelectorViewState(
    val selectedEntries: List<PilotDirectoryEntry>,
    val showPicker: Boolean,
    val showConfirmButton: Boolean,
    val showExpandButton: Boolean,
)
