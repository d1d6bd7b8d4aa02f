package com.fenriza.notify

/**
 * Display text for each checklist row; the notification and background rows also flag whether
 * their fix control is visible.
 */
data class StatusChecklistState(
    val notificationsText: String,
    val notificationsFixVisible: Boolean,
    val backgroundText: String,
    val backgroundFixVisible: Boolean,
    val phoneText: String,
    val telegramText: String,
    val maxText: String
)
