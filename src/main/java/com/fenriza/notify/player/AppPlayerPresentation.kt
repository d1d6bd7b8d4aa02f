/*
 * Turns player directory data and profile fields into display-ready lists and Russian labels. The
 * view-state builder sorts entries with the comparator picked by the sort mode. The role, goal and
 * summary helpers map raw profile values to text.
 */
package com.fenriza.notify.player

import com.fenriza.notify.data.AppPlayerDirectory
import com.fenriza.notify.data.AppPlayerDirectoryEntry
import com.fenriza.notify.data.AppPlayerProfile
import java.util.Locale

/**
 * The subtitle takes the first matching case: loaded directory, then loading, then a default hint.
 * The empty state appears only when loading has finished with no players, including when the
 * directory is null.
 */
fun buildAppPlayerDirectoryViewState(
    directory: AppPlayerDirectory?,
    loading: Boolean,
    sort: AppPlayerSort
): AppPlayerDirectoryViewState {
    val sortedPlayers = directory
        ?.players
        ?.sortedWith(appPlayerComparator(sort))
        .orEmpty()
    val subtitle = if (directory != null) {
        "${directory.seasonTitle} • ${sortedPlayers.size} игроков с входом в приложение"
    } else if (loading) {
        "Загружаю список игроков..."
    } else {
        "Только те, кто уже заходил в приложение"
    }
    return AppPlayerDirectoryViewState(
        subtitle = subtitle,
        items = sortedPlayers,
        emptyVisible = !loading && sortedPlayers.isEmpty()
    )
}

fun appPlayerComparator(sort: AppPlayerSort): Comparator<AppPlayerDirectoryEntry> {
    return when (sort) {
        // Names are compared lowercased with the default locale, and equal names put the higher
        // total score first.
        AppPlayerSort.NAME -> compareBy<AppPlayerDirectoryEntry>({ it.displayName.lowercase(Locale.getDefault()) })
            .thenByDescending { it.totalScore }
        AppPlayerSort.RED_STAR_LEVEL -> compareByDescending<AppPlayerDirectoryEntry>(
            { it.redStarLevel ?: -1 }
        ).thenByDescending { it.totalScore }
            .thenBy { it.displayName.lowercase(Locale.getDefault()) }
        AppPlayerSort.SCORE -> compareByDescending<AppPlayerDirectoryEntry>(
            { it.totalScore }
        ).thenByDescending { it.battlesPlayed }
            .thenBy { it.displayName.lowercase(Locale.getDefault()) }
    }
}

fun resolveAppPlayerRoleLabel(role: String?): String {
    // Matching trims and lowercases the role, so " Leader " gives "лидер". A null, blank or
    // unknown role falls back to the guest label.
    return when (role?.trim()?.lowercase()) {
        "leader" -> "лидер"
        "officer" -> "офицер"
        "player" -> "пилот"
        else -> "гость"
    }
}

fun resolveAppPlayerRoleTitle(role: String?): String {
    val roleLabel = resolveAppPlayerRoleLabel(role)
    // Only the first character is title-cased, e.g. "офицер" becomes "Офицер".
    return roleLabel.replaceFirstChar { char ->
        if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
    }
}

fun buildGoalProgressLabel(profile: AppPlayerProfile): String {
    // Fractions are scaled and truncated, so 0.756 shows as "75%". A null score progress shows a
    // dash instead.
    val scorePercent = profile.targetScoreProgress?.let { progress ->
        "${(progress * 100).toInt()}%"
    } ?: "—"
    val battlePercent = "${(profile.targetBattlesProgress * 100).toInt()}%"
    return "Очки: $scorePercent • Бои: $battlePercent"
}

fun buildProfileRoleSummary(profile: AppPlayerProfile): String {
    val roleLabel = resolveAppPlayerRoleLabel(profile.role)
    val redStarLabel = profile.redStarLevel?.let { "КЗ-$it" } ?: "КЗ не указан"
    return "$roleLabel • $redStarLabel"
}
