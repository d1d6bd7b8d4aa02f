/*
 * Two display strings for an access code: its value and meta text.
 */
package com.fenriza.notify

data class AccessCodeUiState(
    val valueText: String,
    val metaText: String,
)
