package com.fenriza.notify

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import coil.load
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import com.fenriza.notify.data.ProfileAvatarSettingsResult
import com.fenriza.notify.push.NotificationFactory
import com.fenriza.notify.push.PushPayload

/**
 * The settings part of the access panel: the viewer's identity and avatar, the personal data from
 * the cabinet, the readiness checklist (its fix buttons ask for the permissions) and the developer
 * tools (API address, participant, a sample push).
 */
internal class MainActivitySettingsScreen(
    private val activity: MainActivity,
    private val system: MainActivitySystemScreen,
) {
    private val prefs = activity.prefs
    private val avatarView = activity.findViewById<ImageView>(R.id.avatarPreviewView)
    private val developerPanel = activity.findViewById<View>(R.id.developerToolsPanel)
    private val developerToggle = activity.findViewById<Button>(R.id.developerToggleButton)
    private val apiBaseUrlField = activity.findViewById<EditText>(R.id.apiBaseUrlField)
    private val participantField = activity.findViewById<EditText>(R.id.participantField)

    /**
     * Personal data rows: the update step each row sends, its label, value view and value. The
     * steps are not coded elsewhere; each is the field's plain name.
     */
    private class PersonalField(val step: String, val label: String, val rowId: Int, val valueId: Int, val value: (PersonalDataState) -> String?)

    private val personalFields = listOf(
        PersonalField("email", "Email", R.id.personalEmailRow, R.id.personalEmailValue) { it.email },
        PersonalField("phone", activity.getString(R.string.settings_phone), R.id.personalPhoneRow, R.id.personalPhoneValue) { it.phone },
        PersonalField("telegram", "Telegram", R.id.personalTelegramRow, R.id.personalTelegramValue) { it.telegram },
        PersonalField("max", "MAX", R.id.personalMaxRow, R.id.personalMaxValue) { it.maxLink },
    )
    private var personalData = normalizePersonalDataState(null, null, null, null)

    init {
        personalFields.forEach { field ->
            activity.findViewById<View>(field.rowId).setOnClickListener { editPersonalField(field) }
        }
        activity.findViewById<View>(R.id.avatarCard).setOnClickListener(::showAvatarMenu)
        activity.findViewById<View>(R.id.statusChecklistNotificationsFixButton).setOnClickListener { system.requestNotifications() }
        activity.findViewById<View>(R.id.statusChecklistBackgroundFixButton).setOnClickListener { system.requestBackgroundMode() }
        developerToggle.setOnClickListener { showDeveloperTools(developerPanel.visibility != View.VISIBLE) }
        val saveOnDone = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) saveDeveloperFields()
            actionId == EditorInfo.IME_ACTION_DONE
        }
        apiBaseUrlField.setOnEditorActionListener(saveOnDone)
        participantField.setOnEditorActionListener(saveOnDone)
        activity.findViewById<View>(R.id.simulatePushButton).setOnClickListener {
            NotificationFactory.showInteractiveNotification(
                activity,
                PushPayload.sample(prefs.participantId, prefs.apiBaseUrl, prefs.hqUrl),
            )
            activity.showNotice(activity.getString(R.string.sample_push_sent))
        }
        showIdentity()
    }

    /** After each bootstrap load: identity and avatar from the bootstrap, then the cabinet's personal data. */
    fun onBootstrap() {
        showIdentity()
        if (activity.hasSession) loadPersonalData()
    }

    private fun showIdentity() {
        val bootstrap = activity.bootstrap
        val identity = buildSettingsIdentityState(bootstrap?.viewerDisplayName, bootstrap?.viewerRole)
        activity.findViewById<TextView>(R.id.settingsNicknameValue).text = identity.displayName
        activity.findViewById<TextView>(R.id.settingsAccessLevelValue).text = identity.accessLevelText
        avatarView.load(viewerAvatarUrl()) {
            placeholder(R.drawable.avatar_placeholder_background)
            error(R.drawable.avatar_placeholder_background)
        }
    }

    /** Part of refreshControls: the checklist follows the status input and the personal data. */
    fun refresh(input: MainStatusInput) {
        val checklist = buildStatusChecklistState(
            input.notificationsEnabled,
            input.backgroundModeEnabled,
            personalData.phone,
            personalData.telegram,
            personalData.maxLink,
        )
        activity.findViewById<TextView>(R.id.statusChecklistNotifications).text = checklist.notificationsText
        activity.findViewById<View>(R.id.statusChecklistNotificationsFixButton).visibility = visibleIf(checklist.notificationsFixVisible)
        activity.findViewById<TextView>(R.id.statusChecklistBackground).text = checklist.backgroundText
        activity.findViewById<View>(R.id.statusChecklistBackgroundFixButton).visibility = visibleIf(checklist.backgroundFixVisible)
        activity.findViewById<TextView>(R.id.statusChecklistPhone).text = checklist.phoneText
        activity.findViewById<TextView>(R.id.statusChecklistTelegram).text = checklist.telegramText
        activity.findViewById<TextView>(R.id.statusChecklistMax).text = checklist.maxText
        val editable = canEditPersonalData(input.hasSessionToken)
        personalFields.forEach { field ->
            activity.findViewById<View>(field.rowId).isEnabled = editable
            activity.findViewById<TextView>(field.valueId).text = field.value(personalData) ?: "—"
        }
    }

    private fun loadPersonalData() {
        ApiClient.loadViewerPersonalDataAsync(activity) { result ->
            if (activity.recoverIfSessionLost(result)) return@loadViewerPersonalDataAsync
            val data = result.data ?: return@loadViewerPersonalDataAsync activity.showError(result.errorMessage.orEmpty())
            personalData = normalizePersonalDataState(data.email, data.phone, data.telegram, data.maxLink)
            activity.refreshControls()
        }
    }

    private fun editPersonalField(field: PersonalField) {
        if (!canEditPersonalData(activity.hasSession)) return
        val input = EditText(activity).apply { setText(field.value(personalData).orEmpty()) }
        AlertDialog.Builder(activity)
            .setTitle(field.label)
            .setView(input)
            .setPositiveButton(R.string.common_save) { _, _ ->
                ApiClient.updateViewerPersonalDataAsync(activity, field.step, input.text.toString().trim()) { result ->
                    if (activity.recoverIfSessionLost(result)) return@updateViewerPersonalDataAsync
                    val data = result.data ?: return@updateViewerPersonalDataAsync activity.showError(result.errorMessage.orEmpty())
                    personalData = normalizePersonalDataState(data.email, data.phone, data.telegram, data.maxLink)
                    activity.showNotice(data.notes)
                    activity.refreshControls()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun viewerAvatarUrl(): String? = activity.bootstrap?.let { it.viewerAvatarUrl ?: it.viewerChatAvatarUrl }

    /** Delete is offered only when there is an avatar; the image comes from the device's picker. */
    private fun showAvatarMenu(anchor: View) {
        val menu = PopupMenu(activity, anchor)
        availableAvatarMenuActions(viewerAvatarUrl() != null).forEach { action ->
            menu.menu.add(0, action.menuId, 0, action.title)
        }
        menu.setOnMenuItemClickListener { item ->
            when (AvatarMenuAction.entries.first { it.menuId == item.itemId }) {
                AvatarMenuAction.UPLOAD -> activity.startActivityForResult(
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                    REQUEST_AVATAR_IMAGE,
                )
                AvatarMenuAction.DELETE -> ApiClient.deleteAvatarAsync(activity, ::afterAvatarChange)
            }
            true
        }
        menu.show()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_AVATAR_IMAGE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        ApiClient.uploadAvatarAsync(activity, uri, ::afterAvatarChange)
    }

    /** The bootstrap is reloaded, so the preview and everything else showing the viewer follow. */
    private fun afterAvatarChange(result: ApiResult<ProfileAvatarSettingsResult>) {
        if (activity.recoverIfSessionLost(result)) return
        val data = result.data ?: return activity.showError(result.errorMessage.orEmpty())
        activity.showNotice(data.notes)
        activity.loadBootstrap()
    }

    private fun showDeveloperTools(visible: Boolean) {
        developerPanel.visibility = visibleIf(visible)
        developerToggle.setText(if (visible) R.string.hide_developer_tools else R.string.show_developer_tools)
        if (visible) {
            apiBaseUrlField.setText(prefs.apiBaseUrl)
            participantField.setText(prefs.participantId)
        }
    }

    /** Saved settings take effect at once: the device registers again with the (new) hub. */
    private fun saveDeveloperFields() {
        prefs.apiBaseUrl = apiBaseUrlField.text.toString()
        prefs.participantId = participantField.text.toString().trim()
        apiBaseUrlField.setText(prefs.apiBaseUrl)
        ApiClient.registerDeviceAsync(activity)
        activity.refreshControls()
    }

    companion object {
        const val REQUEST_AVATAR_IMAGE = 7101
    }
}
