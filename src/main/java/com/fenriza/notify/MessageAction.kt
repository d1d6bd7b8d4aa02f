/*
 * Message menu actions, each pairing an item id offset from Menu.FIRST with its displayed title.
 */
package com.fenriza.notify

import android.view.Menu

enum class MessageAction(
    val menuId: Int,
    val title: String,
) {
    REACTION(Menu.FIRST + 3, "Реакция"),
    REPLY(Menu.FIRST, "Ответить"),
    DELETE(Menu.FIRST + 1, "Удалить"),
    EXTEND_QUEUE(Menu.FIRST + 2, "Продлить на 20 минут"),
}
