package com.fenriza.notify

/**
 * Display name and access-level text shown for the identity in settings.
 */
data class SettingsIdentityState(
    val displayName: String,
    val accessLevelText: String
)
