/*
 * Content choices for operation slots, each with a persisted string key, a menu item id and a
 * displayed title.
 */
package com.fenriza.notify

enum class OperationSlotContent(
    val storageValue: String,
    val menuId: Int,
    val title: String,
) {
    RED_STAR_RATING("red_star_rating", 10101, "TOP EVENT RS"),
    INBOX_STATUS("inbox_status", 10102, "Непрочитанные и упоминания"),
    READINESS_STATUS("readiness_status", 10103, "Сводка технической готовности"),
    RED_STAR_QUEUE("red_star_queue", 10104, "Статус очереди Красной звезды"),
}
