/*
 * Four edge margins as plain integers, each zero unless given.
 */
package com.fenriza.notify

data class MarginState(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
)
