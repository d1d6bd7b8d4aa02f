/*
 * Loads a pilot's profile through ApiClient and shows it as an AlertDialog built in code: an
 * avatar, summary lines, contacts and one button per action the profile permits. Action buttons
 * close the card before they run. A goal or access change that succeeds reopens the card with
 * fresh data and calls onPlayerChanged so the owner can reload. Only one card dialog is tracked,
 * and showing a new one dismisses the last. A lost session, as judged by the activity, ends each
 * callback silently.
 */
package com.fenriza.notify

import android.app.AlertDialog
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import coil.load
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import com.fenriza.notify.data.AppPlayerProfile
import com.fenriza.notify.player.buildGoalProgressLabel
import com.fenriza.notify.player.buildProfileRoleSummary
import com.fenriza.notify.recipient.dp

/**
 * A pilot's card in a dialog: profile, goals and contacts. Goals and access (promote, demote, ban)
 * can be changed where the hub's profile allows it; "write" opens the direct channel in the chat.
 */
internal class MainActivityPlayerCard(
    private val activity: MainActivity,
    private val onPlayerChanged: () -> Unit,
) {
    /**
     * The card now on screen; replaced on each show so the next one can dismiss it.
     */
    private var dialog: AlertDialog? = null

    fun open(participantId: String) {
        // Each open fetches the profile afresh; nothing is cached between cards.
        ApiClient.loadAppPlayerProfileAsync(activity, participantId) { result ->
            if (activity.recoverIfSessionLost(result)) return@loadAppPlayerProfileAsync
            // With no data the error is shown, or an empty string when the result carries no
            // message.
            val profile = result.data ?: return@loadAppPlayerProfileAsync activity.showError(result.errorMessage.orEmpty())
            show(profile)
        }
    }

    private fun show(profile: AppPlayerProfile) {
        // Dismissing the old card first keeps a reopened card from stacking over the one it
        // replaces.
        dialog?.dismiss()
        val content = column()
        content.addView(
            ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(activity.dp(72), activity.dp(72))
                // Prefers the chat avatar and falls back to avatarUrl; the same placeholder covers
                // both loading and failure.
                load(profile.chatAvatarUrl ?: profile.avatarUrl) {
                    placeholder(R.drawable.avatar_placeholder_background)
                    error(R.drawable.avatar_placeholder_background)
                }
            },
        )
        // A rank of 3 shows "#3"; a null rank shows the fixed no-place text.
        val place = profile.rank?.let { "#$it" } ?: "без места"
        // The four summary lines always appear, followed by only the contact fields that are
        // non-null.
        listOf(
            buildProfileRoleSummary(profile),
            "${profile.seasonTitle}: $place • ${profile.totalScore} очк. • ${profile.battlesPlayed} боёв",
            "Цели: ${profile.targetScore?.let { "$it очк." } ?: "без цели по очкам"} • ${profile.targetBattles} боёв",
            buildGoalProgressLabel(profile),
        ).plus(listOfNotNull(profile.email, profile.phone, profile.telegramNickname, profile.maxLink))
            .forEach { line -> content.addView(TextView(activity).apply { text = line }) }
        // Each action button appears only when the matching permission flag in the profile is set.
        if (profile.canEditGoals) content.addView(actionButton("Изменить цели", null) { editGoals(profile) })
        // The action values sent to the hub are not coded elsewhere; they are the plain verbs.
        if (profile.canPromote) {
            content.addView(actionButton("Повысить", R.drawable.ic_profile_promote) { changeAccess(profile, "promote") })
        }
        if (profile.canDemote) {
            content.addView(actionButton("Понизить", R.drawable.ic_profile_demote) { changeAccess(profile, "demote") })
        }
        if (profile.canBan) {
            content.addView(actionButton("Заблокировать", R.drawable.ic_profile_hammer) { changeAccess(profile, "ban") })
        }
        // The positive button opens the direct channel for this pilot.
        dialog = AlertDialog.Builder(activity)
            .setTitle(profile.displayName)
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton("Написать") { _, _ -> openDirectChannel(profile.participantId) }
            .setNegativeButton(R.string.common_close, null)
            .show()
    }

    private fun editGoals(profile: AppPlayerProfile) {
        val scoreField = numberField("Цель по очкам (пусто — без цели)", profile.targetScore?.toString().orEmpty())
        val battlesField = numberField("Цель по боям", profile.targetBattles.toString())
        // On save, an empty or non-numeric score is sent as null, meaning no target, while the
        // battles field falls back to 0; for example "" and "12" send null and 12.
        AlertDialog.Builder(activity)
            .setTitle("Цели: ${profile.displayName}")
            .setView(column().apply { addView(scoreField); addView(battlesField) })
            .setPositiveButton(R.string.common_save) { _, _ ->
                ApiClient.updateAppPlayerGoalsAsync(
                    activity,
                    profile.participantId,
                    scoreField.text.toString().trim().toIntOrNull(),
                    battlesField.text.toString().trim().toIntOrNull() ?: 0,
                ) { result -> afterChange(profile.participantId, result, "Цели сохранены.") }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun changeAccess(profile: AppPlayerProfile, action: String) {
        // The action string goes to the hub unchanged; the outcome is handled by afterChange.
        ApiClient.updateAppPlayerAccessAsync(activity, profile.participantId, action) { result ->
            afterChange(profile.participantId, result, "Доступ пилота ${profile.displayName} изменён.")
        }
    }

    /** A change reloads the card and the directory, whose rows show roles and goals too. */
    private fun afterChange(participantId: String, result: ApiResult<Unit>, notice: String) {
        // After a lost session nothing else runs: no notice, no reload.
        if (activity.recoverIfSessionLost(result)) return
        if (!result.isSuccess) return activity.showError(result.errorMessage.orEmpty())
        activity.showNotice(notice)
        // Reopening fetches the profile again, so the card shows the hub's values after the
        // change.
        open(participantId)
        onPlayerChanged()
    }

    /** The chat opens the direct channel under the personal shortcut. */
    private fun openDirectChannel(participantId: String) {
        // The direct channel is ensured on the hub before the activity is asked to open it by id.
        ApiClient.ensureDirectChannelAsync(activity, participantId) { result ->
            if (activity.recoverIfSessionLost(result)) return@ensureDirectChannelAsync
            val channel = result.data ?: return@ensureDirectChannelAsync activity.showError(result.errorMessage.orEmpty())
            activity.openDirectChannel(channel.channelId)
        }
    }

    private fun actionButton(label: String, iconRes: Int?, onClick: () -> Unit): Button = Button(activity).apply {
        text = label
        // The icon, when given, sits at the start side of the text.
        iconRes?.let { setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0) }
        setOnClickListener {
            // The card is dismissed before the action, so a follow-up dialog such as the goal
            // editor does not open on top of it.
            dialog?.dismiss()
            onClick()
        }
    }

    private fun numberField(hintText: String, value: String): EditText = EditText(activity).apply {
        hint = hintText
        // The number input class offers digits only, so the text parses with toIntOrNull unless it
        // is empty.
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value)
    }

    /**
     * A vertical column with side padding and a small top gap, used both for the card body and for
     * the goal editor.
     */
    private fun column(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val padding = activity.dp(20)
        setPadding(padding, activity.dp(8), padding, 0)
    }
}
