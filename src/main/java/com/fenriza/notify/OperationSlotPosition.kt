/*
 * Vertical positions an operation slot can occupy: top, middle or bottom.
 */
package com.fenriza.notify

enum class OperationSlotPosition {
    TOP,
    MIDDLE,
    BOTTOM,
}
