/*
 * Carries a profile's two nullable avatar URLs and a non-null notes string.
 */
package com.fenriza.notify.data

data class ProfileAvatarSettingsResult(
    val avatarUrl: String?,
    val chatAvatarUrl: String?,
    val notes: String,
)
