/*
 * Holds four optional text contact fields, and any of them may be null.
 */
package com.fenriza.notify

data class PersonalDataState(
    val email: String?,
    val phone: String?,
    val telegram: String?,
    val maxLink: String?,
)
