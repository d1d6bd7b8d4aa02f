/*
 * Groups an integer target width, a float translation and an integer icon value.
 */
package com.fenriza.notify

data class RailVisibilityState(
    val targetWidth: Int,
    val targetTranslation: Float,
    val toggleIconRes: Int,
)
