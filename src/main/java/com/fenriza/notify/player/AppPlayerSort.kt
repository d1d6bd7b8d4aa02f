/*
 * Sort modes that select the directory comparator's ordering rules.
 */
package com.fenriza.notify.player

enum class AppPlayerSort {
    NAME,
    RED_STAR_LEVEL,
    SCORE
}
