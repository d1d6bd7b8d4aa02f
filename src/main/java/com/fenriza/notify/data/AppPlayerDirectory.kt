/*
 * Lists one season's players alongside its id, title and notes.
 */
package com.fenriza.notify.data

data class AppPlayerDirectory(
    val seasonId: String,
    val seasonTitle: String,
    val notes: String,
    val players: List<AppPlayerDirectoryEntry>,
)
