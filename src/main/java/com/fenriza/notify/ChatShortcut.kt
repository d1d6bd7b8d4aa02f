/*
 * A fixed set of chat shortcuts, each carrying the short label shown for it.
 */
package com.fenriza.notify

internal enum class ChatShortcut(val displayLabel: String) {
    GENERAL("Общее"),
    EVENT_OPS("Сбор"),
    MARKET("Биржа"),
    WHITE_STAR("БЗ"),
    PERSONAL("ЛС"),
}
