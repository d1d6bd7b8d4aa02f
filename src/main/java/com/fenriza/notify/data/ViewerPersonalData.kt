/*
 * Holds four contact fields for one viewer, any of which may be null.
 */
package com.fenriza.notify.data

data class ViewerPersonalData(
    val email: String?,
    val phone: String?,
    val telegram: String?,
    val maxLink: String?,
)
