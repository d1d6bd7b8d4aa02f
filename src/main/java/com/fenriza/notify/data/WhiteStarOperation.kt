/*
 * Operation record whose start and end times are plain strings; only notes is nullable.
 */
package com.fenriza.notify.data

data class WhiteStarOperation(
    val id: String,
    val title: String,
    val teamName: String,
    val status: String,
    val startsAt: String,
    val endsAt: String,
    val notes: String?,
)
