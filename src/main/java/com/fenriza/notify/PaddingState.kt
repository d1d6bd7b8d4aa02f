/*
 * Holds four integer padding edges, and each defaults to zero when omitted.
 */
package com.fenriza.notify

data class PaddingState(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
)
