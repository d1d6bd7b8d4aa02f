/*
 * Carries whether the Telegram integration is enabled, with an optional bot username and connect
 * link.
 */
package com.fenriza.notify.data

data class TelegramIntegrationOverview(
    val enabled: Boolean,
    val botUsername: String?,
    val connectUrl: String?,
    val notes: String
)
