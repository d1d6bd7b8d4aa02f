/*
 * Avatar menu entries, each pairing a numeric menu id with a display title.
 */
package com.fenriza.notify

enum class AvatarMenuAction(
    val menuId: Int,
    val title: String,
) {
    UPLOAD(1, "Загрузить"),
    DELETE(2, "Удалить"),
}
