/*
 * Orders queue slots by ascending slotIndex; both arguments are cast to ChatQueueSlot, so any
 * other type throws ClassCastException.
 */
package com.fenriza.notify.chat

import com.fenriza.notify.data.ChatQueueSlot

class QueueSlotComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val firstSlot = first as ChatQueueSlot
        val secondSlot = second as ChatQueueSlot
        return compareValues(firstSlot.slotIndex, secondSlot.slotIndex)
    }
}
