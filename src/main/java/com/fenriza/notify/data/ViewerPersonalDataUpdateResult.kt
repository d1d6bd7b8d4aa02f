/*
 * Pairs the four nullable contact fields with a notes string that is never null.
 */
package com.fenriza.notify.data

data class ViewerPersonalDataUpdateResult(
    val email: String?,
    val phone: String?,
    val telegram: String?,
    val maxLink: String?,
    val notes: String,
)
