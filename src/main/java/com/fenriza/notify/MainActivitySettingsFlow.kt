/*
 * Prepares what the settings screen shows: cleaned contact fields, the identity header, a numbered
 * readiness checklist and the avatar menu actions that are offered. Each function maps flags or
 * strings straight to a state object or list with no side effects, and missing or blank input
 * becomes a fallback label or an unchecked item.
 */
package com.fenriza.notify

import com.fenriza.notify.player.resolveAppPlayerRoleLabel

internal fun normalizePersonalDataState(
    email: String?,
    phone: String?,
    telegram: String?,
    maxLink: String?,
): PersonalDataState {
    // Blank strings become null, so absence has one form. Values are not trimmed.
    return PersonalDataState(
        email = email?.takeIf { it.isNotBlank() },
        phone = phone?.takeIf { it.isNotBlank() },
        telegram = telegram?.takeIf { it.isNotBlank() },
        maxLink = maxLink?.takeIf { it.isNotBlank() },
    )
}

internal fun buildSettingsIdentityState(
    viewerDisplayName: String?,
    viewerRole: String?,
): SettingsIdentityState {
    // Null, empty and whitespace-only names all become empty after trimming, so they all get the
    // fixed fallback name.
    val normalizedName = viewerDisplayName?.trim().orEmpty()
    return SettingsIdentityState(
        displayName = normalizedName.ifEmpty { "Неизвестный пилот" },
        accessLevelText = "Уровень допуска: ${resolveAppPlayerRoleLabel(viewerRole)}",
    )
}

internal fun buildStatusChecklistState(
    notificationsGranted: Boolean,
    backgroundExempted: Boolean,
    phone: String?,
    telegram: String?,
    maxLink: String?,
): StatusChecklistState {
    // Arguments are positional: each of the first two lines is followed by its negated flag,
    // marking that item as needing action, while items 3 to 5 have no such flag.
    return StatusChecklistState(
        buildChecklistLine(
            index = 1,
            label = "Уведомления разрешены",
            ok = notificationsGranted,
        ),
        !notificationsGranted,
        buildChecklistLine(
            index = 2,
            label = "Автовыгрузка из памяти выключена",
            ok = backgroundExempted,
        ),
        !backgroundExempted,
        buildChecklistLine(
            index = 3,
            label = "Указан номер телефона",
            ok = !phone.isNullOrBlank(),
        ),
        buildChecklistLine(
            index = 4,
            label = "Привязан Telegram",
            ok = !telegram.isNullOrBlank(),
        ),
        buildChecklistLine(
            index = 5,
            label = "Указан MAX",
            ok = !maxLink.isNullOrBlank(),
        ),
    )
}

internal fun buildChecklistLine(
    index: Int,
    label: String,
    ok: Boolean,
): String {
    // Example: index 3 with ok false gives "3. [ ] " followed by the label.
    return "$index. ${if (ok) "[OK]" else "[ ]"} $label"
}

internal fun canEditPersonalData(sessionActive: Boolean): Boolean {
    // Personal data can be edited only while a session is active.
    return sessionActive
}

internal fun availableAvatarMenuActions(hasAvatar: Boolean): List<AvatarMenuAction> {
    // Enum declaration order is kept; DELETE is dropped only when there is no avatar, and every
    // other action always stays.
    return AvatarMenuAction.entries.filterNot { action ->
        action == AvatarMenuAction.DELETE && !hasAvatar
    }
}
