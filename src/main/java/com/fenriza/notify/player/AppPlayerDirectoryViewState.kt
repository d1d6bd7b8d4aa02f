/*
 * Holds a subtitle, the directory entries to list and a flag for showing the empty state.
 */
package com.fenriza.notify.player

import com.fenriza.notify.data.AppPlayerDirectoryEntry

data class AppPlayerDirectoryViewState(
    val subtitle: String,
    val items: List<AppPlayerDirectoryEntry>,
    val emptyVisible: Boolean,
)
