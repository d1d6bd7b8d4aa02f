/*
 * Immutable VPN profile value in which only status and notes are non-null, and the assignment time
 * is kept as a string.
 */
package com.fenriza.notify.data

data class ViewerVpnProfile(
    val status: String,
    val profileId: String?,
    val profileOrdinal: Int?,
    val tunnelName: String?,
    val addressCidr: String?,
    val serverEndpoint: String?,
    val configText: String?,
    val assignedAt: String?,
    val notes: String,
)
