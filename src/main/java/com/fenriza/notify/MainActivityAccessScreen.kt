/*
 * Drives sign-in for the main screen and holds its loading flags, the gate mode, the code status
 * message and the bot link. Every credential path goes through submitCredential, which asks for
 * legal consent when deriveManualCredentialPlan requires it, then consumes either an access key or
 * a QR token. A QR success does not sign in directly: it stores the returned key and recreates the
 * activity, and resumeImportedKey consumes the key on the next start. Access codes are polled on a
 * main-thread Handler, and each pending answer reschedules the poll; an approval's token goes back
 * through submitCredential. Each network callback clears its loading flag, applies a plan from a
 * pure derive function, then calls activity.refreshControls, which calls render here.
 */
package com.fenriza.notify

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.clearPendingAccessCode
import com.fenriza.notify.data.hasPendingAccessCode
import com.fenriza.notify.data.parseDeepLinkPayload
import com.fenriza.notify.data.savePendingAccessCode
import com.fenriza.notify.data.PendingAccessCodeState
import com.fenriza.notify.device.DeviceStatusSyncWorker
import com.fenriza.notify.push.RsEventShadeNotification
import com.fenriza.notify.vpn.WireGuardController
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The sign-in part of the main screen: the auth gate overlay and the access panel's key, code and
 * session rows. A typed, scanned or linked credential, an approved access code or the stored key
 * after a lost session all end in consumeAccessLinkAsync, whose session token signs the screen in.
 * It also shows the legal consent and the two onboarding dialogs.
 */
internal class MainActivityAccessScreen(private val activity: MainActivity) {
    /**
     * Read through the activity each time, so this is always the activity's lazy instance.
     */
    private val prefs get() = activity.prefs
    /**
     * Both loading flags feed the activity's status input. Each is set before its request and
     * cleared first thing in that request's callback.
     */
    var accessLinkLoading = false
        private set
    var accessCodeLoading = false
        private set

    // The gate's key field shows in manual mode: always, except while the connect intro is up.
    private var authGateManualMode = true
    /**
     * When non-null, this replaces the code row's default text. Sign-in and logout clear it.
     */
    private var accessCodeMessage: String? = null
    /**
     * Null until a connect link or a code's bot link arrives. openTelegram fetches one while it is
     * still null.
     */
    private var telegramUrl: String? = null
    /**
     * Bound to the main looper, so the poll runs on the UI thread, where it reads prefs and
     * touches views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks in schedulePoll and stop can find and cancel
     * it.
     */
    private val pollTask = Runnable { pollAccessCode() }

    /**
     * Looked up at construction, so this class must be built after setContentView.
     */
    private val apiBaseUrlField = activity.findViewById<EditText>(R.id.apiBaseUrlField)
    private val accessKeyField = activity.findViewById<EditText>(R.id.accessKeyField)
    private val gateKeyField = activity.findViewById<EditText>(R.id.authGateCodeField)

    /**
     * Read by the activity's status input to enable the access buttons.
     */
    val apiBaseUrlFilled: Boolean get() = apiBaseUrlField.text.isNotBlank()
    val accessKeyFilled: Boolean get() = accessKeyField.text.isNotBlank()

    init {
        // The text is set before the watchers are attached. A watcher calls refreshControls, which
        // reads the directory, system and settings screens, and onCreate builds those after this
        // one.
        apiBaseUrlField.setText(prefs.apiBaseUrl)
        listOf(apiBaseUrlField, accessKeyField, gateKeyField).forEach { field ->
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Every edit in any of the three fields refreshes all controls, since the activate
                // buttons depend on the field text.
                override fun afterTextChanged(s: Editable?) = activity.refreshControls()
            })
        }
        // Both key buttons go through submitCredential, so typed keys also get the consent check.
        click(R.id.activateAccessKeyButton) { submitCredential(accessKeyField.text.toString()) }
        click(R.id.authGateCodeActivateButton) { submitCredential(gateKeyField.text.toString()) }
        click(R.id.requestAccessCodeButton) { requestAccessCode() }
        click(R.id.authGateRequestCodeButton) { requestAccessCode() }
        click(R.id.authGateTelegramButton) { openTelegram() }
        click(R.id.authGateQrScanButton) { scanQr() }
        click(R.id.authGateTermsLink) { showDocument(R.string.legal_consent_terms_title, R.string.legal_consent_terms_text) }
        click(R.id.authGatePrivacyLink) { showDocument(R.string.legal_consent_policy_title, R.string.legal_consent_policy_text) }
        click(R.id.logoutButton) { logout() }
    }

    /**
     * Runs once the screen exists: reads the launching intent (not on a recreate, whose intent was
     * already handled), finishes a key imported before a restart, resumes a pending code and shows
     * the onboarding due. The connect intro waits while a credential from a link is being used.
     */
    fun start(intent: Intent?, firstCreate: Boolean) {
        // On a recreate, the && short-circuits: the link is neither read nor counted as carrying a
        // credential.
        val linkCredential = firstCreate && readIntent(intent)
        // Runs even on a recreate. This is how a key stored by a QR scan before activity.recreate
        // gets used.
        val importing = resumeImportedKey()
        // A pending code is polled at once, not after its stored delay, and only when no imported
        // key is being consumed.
        if (!importing && hasPendingAccessCode(prefs, activity.hasSession)) pollAccessCode()
        if (activity.hasSession) {
            showPermissionsIntroOnce()
        } else if (!prefs.connectOnboardingShown && !linkCredential && !importing) {
            showConnectIntro()
        }
    }

    /**
     * Cancels a queued poll. A request already in flight still calls back.
     */
    fun stop() = handler.removeCallbacks(pollTask)

    /**
     * Deep links: apiBaseUrl sets the API setting, sessionToken is stored, accessKey waits as the
     * imported key and qrToken signs in. True when the link carries a credential.
     */
    fun readIntent(intent: Intent?): Boolean {
        // Absent parameters come back blank, which is why each field below is checked with
        // isNotBlank.
        val payload = parseDeepLinkPayload(intent?.data)
        if (payload.apiBaseUrl.isNotBlank()) {
            prefs.apiBaseUrl = payload.apiBaseUrl
            // The field is refilled from prefs, so a later saveApiBaseUrl writes the same value
            // back.
            apiBaseUrlField.setText(prefs.apiBaseUrl)
        }
        if (payload.sessionToken.isNotBlank()) {
            // The token is stored as given and used at once for a bootstrap load. A lost session
            // is caught there by recoverIfSessionLost.
            prefs.sessionToken = payload.sessionToken
            activity.showNotice(activity.getString(R.string.session_saved_notice))
            activity.loadBootstrap()
        }
        // accessKey wins: a link with both accessKey and qrToken only stores the key.
        if (payload.accessKey.isNotBlank()) {
            // Only stored here. resumeImportedKey, which start and onNewIntent call next, consumes
            // it.
            prefs.pendingImportedAccessKey = payload.accessKey
        } else if (payload.qrToken.isNotBlank()) {
            // The whole link string is passed rather than the bare token, so it is planned the
            // same way as a scanned QR's text.
            submitCredential(intent?.dataString.orEmpty())
        }
        // A link carrying apiBaseUrl and accessKey returns true. One carrying only apiBaseUrl
        // returns false, which leaves the connect intro free to show.
        return payload.accessKey.isNotBlank() || payload.qrToken.isNotBlank()
    }

    /** A key from a link or a QR waits in prefs (across the QR's restart) until it is used. */
    fun resumeImportedKey(): Boolean {
        if (prefs.pendingImportedAccessKey.isBlank()) return false
        // imported=true makes consumeAccessKey blank the stored key before its request, so the
        // same key is not tried again on every start.
        submitCredential(prefs.pendingImportedAccessKey, imported = true)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful scan counts; a cancelled one does nothing.
        if (requestCode != REQUEST_QR_SCAN || resultCode != Activity.RESULT_OK) return
        // The scanned text takes the same path as a typed key.
        data?.getStringExtra(SCAN_RESULT)?.let(::submitCredential)
    }

    /** Applies the gate, the access buttons and the code and session rows. */
    fun render(controls: MainControlState) {
        val sessionMissing = !activity.hasSession
        // Gate visibility depends only on the session. The gate's own controls also depend on the
        // mode, the loading flag and whether the gate field has text.
        val gate = deriveAuthGateState(sessionMissing)
        val gateUi = deriveAuthGateUiState(sessionMissing, authGateManualMode, accessLinkLoading, gateKeyField.text.isNotBlank())
        activity.findViewById<View>(R.id.authGateOverlay).visibility = visibleIf(gate.overlayVisible)
        activity.findViewById<View>(R.id.activateAccessKeyButton).apply {
            visibility = visibleIf(gate.activateAccessKeyButtonVisible)
            isEnabled = controls.activateAccessKeyEnabled
        }
        activity.findViewById<View>(R.id.requestAccessCodeButton).apply {
            visibility = visibleIf(gate.requestAccessCodeButtonVisible)
            isEnabled = controls.requestAccessCodeEnabled
        }
        activity.findViewById<View>(R.id.authGateRequestCodeButton).apply {
            visibility = visibleIf(gate.authGateRequestCodeButtonVisible)
            isEnabled = gateUi.codeButtonEnabled
        }
        activity.findViewById<View>(R.id.authGateQrScanButton).isEnabled = gateUi.qrButtonEnabled
        gateKeyField.visibility = visibleIf(gateUi.keyLayoutVisible)
        activity.findViewById<View>(R.id.authGateCodeActivateButton).apply {
            visibility = visibleIf(gateUi.activateButtonVisible)
            isEnabled = gateUi.activateButtonEnabled
        }
        // The code row comes from the pending code in prefs, its expiry formatted to local HH:mm,
        // and the override message.
        val code = deriveAccessCodeUiState(
            hasSessionToken = activity.hasSession,
            pendingCode = prefs.pendingAccessCode,
            expiresLabel = formatExpiry(prefs.pendingAccessCodeExpiresAt),
            messageOverride = accessCodeMessage,
            sessionActiveText = activity.getString(R.string.access_code_session_active),
            accessKeyActivatedNotice = activity.getString(R.string.access_key_activated_notice),
            idleText = activity.getString(R.string.access_code_idle),
            idleHintText = activity.getString(R.string.access_code_idle_hint),
            waitingText = activity.getString(R.string.access_code_waiting),
        )
        activity.findViewById<TextView>(R.id.accessCodeValue).text = code.valueText
        activity.findViewById<TextView>(R.id.accessCodeMeta).text = code.metaText
        // Shows the raw session token, or a placeholder when it is blank.
        activity.findViewById<TextView>(R.id.tokenValue).text =
            prefs.sessionToken.ifBlank { activity.getString(R.string.token_missing) }
        // The display name comes from the bootstrap first, then the stored participant id, then a
        // placeholder.
        activity.findViewById<TextView>(R.id.viewerValue).text = activity.bootstrap?.viewerDisplayName
            ?: prefs.participantId.ifBlank { activity.getString(R.string.viewer_missing) }
    }

    /** A typed, pasted or scanned credential; the first one waits for the legal consent. */
    fun submitCredential(rawInput: String, imported: Boolean = false) {
        // The plan receives the raw input together with the accepted and current legal versions.
        val plan = deriveManualCredentialPlan(rawInput, prefs.acceptedLegalVersion, MainActivity.CURRENT_LEGAL_VERSION)
        if (plan is ManualCredentialPlan.RequireLegalConsent) {
            // After consent, deriveAuthorizedCredentialPlan plans the normalized input without the
            // consent step. If that still yielded RequireLegalConsent, runCredentialPlan would
            // drop it rather than ask twice.
            askLegalConsent { runCredentialPlan(deriveAuthorizedCredentialPlan(plan.normalizedInput), imported) }
        } else {
            runCredentialPlan(plan, imported)
        }
    }

    private fun runCredentialPlan(plan: ManualCredentialPlan, imported: Boolean) {
        when (plan) {
            ManualCredentialPlan.Missing -> activity.showError(activity.getString(R.string.setup_requires_access_key))
            is ManualCredentialPlan.ConsumeQrToken -> consumeQr(plan.qrToken)
            is ManualCredentialPlan.ConsumeAccessKey -> consumeAccessKey(plan.accessKey, imported, recovery = false)
            is ManualCredentialPlan.RequireLegalConsent -> Unit
        }
    }

    private fun askLegalConsent(onAccepted: () -> Unit) {
        // The checkbox is the dialog's entire custom view.
        val checkBox = CheckBox(activity).apply { setText(R.string.legal_consent_checkbox) }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.legal_consent_title)
            .setMessage(R.string.legal_consent_message)
            .setView(checkBox)
            .setPositiveButton(R.string.legal_consent_accept) { _, _ ->
                prefs.acceptedLegalVersion = MainActivity.CURRENT_LEGAL_VERSION
                // The version is stored before the credential runs, so the next
                // deriveManualCredentialPlan sees it as accepted.
                onAccepted()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
        // getButton returns the button only after show(). The accept button starts disabled and
        // follows the checkbox, so a positive click means the box was checked.
        val accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        accept.isEnabled = false
        checkBox.setOnCheckedChangeListener { _, checked -> accept.isEnabled = checked }
    }

    private fun consumeAccessKey(accessKey: String, imported: Boolean, recovery: Boolean) {
        // The imported key is dropped before the request, whatever the outcome.
        if (imported) prefs.pendingImportedAccessKey = ""
        // The typed URL is saved first, so the request goes to it.
        saveApiBaseUrl()
        accessLinkLoading = true
        activity.refreshControls()
        ApiClient.consumeAccessLinkAsync(activity, accessKey) { result ->
            accessLinkLoading = false
            // In recovery, success and failure are both silent: the user sees no notice, only the
            // gate if the stored key is refused.
            val plan = deriveAccessKeyConsumePlan(
                authToken = accessKey,
                payload = result.data,
                errorMessage = result.errorMessage,
                silentFailure = recovery,
                recoveryMode = recovery,
                silentSuccess = recovery,
                importedFromDeepLink = imported,
                missingInputMessage = activity.getString(R.string.setup_requires_access_key),
                activationFailedMessage = activity.getString(R.string.access_code_activation_failed),
                importedNotice = activity.getString(R.string.access_key_imported_notice),
                activatedNotice = activity.getString(R.string.access_key_activated_notice),
            )
            when (plan) {
                is AccessKeyConsumePlan.Activated -> {
                    // The token, the key kept for later recovery, and the optional participant id
                    // and VPN profile are all stored before the calls below run.
                    prefs.sessionToken = plan.sessionToken
                    prefs.storedAccessKey = plan.storedAccessKey
                    plan.participantId?.let { prefs.participantId = it }
                    plan.vpnProfile?.let(prefs::storeVpnProfile)
                    // A pending code is moot once signed in, so it is cleared and its message
                    // dropped.
                    clearPendingAccessCode(prefs)
                    accessCodeMessage = null
                    plan.noticeMessage?.let(activity::showNotice)
                    ApiClient.registerDeviceAsync(activity)
                    RsEventShadeNotification.refreshFromServerAsync(activity)
                    activity.loadBootstrap()
                    // The open panel's load that met the lost session runs again.
                    if (recovery) activity.showPanel(activity.activePanel)
                    // Shown at most once, so it usually returns at once after a recovery.
                    showPermissionsIntroOnce()
                }
                is AccessKeyConsumePlan.Blocked -> {
                    // When the plan says so, a refused stored key is cleared, so recoverSession
                    // has nothing left to retry.
                    if (plan.clearStoredAccessKey) prefs.storedAccessKey = ""
                    plan.errorMessage?.let(activity::showError)
                }
            }
            activity.refreshControls()
        }
    }

    private fun consumeQr(qrToken: String) {
        // As with keys, the typed URL is saved before the request.
        saveApiBaseUrl()
        accessLinkLoading = true
        activity.refreshControls()
        ApiClient.consumeAccessQrAsync(activity, qrToken) { result ->
            accessLinkLoading = false
            val plan = deriveAccessQrConsumePlan(
                payload = result.data,
                errorMessage = result.errorMessage,
                failedMessage = activity.getString(R.string.access_code_activation_failed),
                notApprovedMessage = activity.getString(R.string.access_code_activation_failed),
                restartNoticeMessage = activity.getString(R.string.access_key_imported_notice),
            )
            when (plan) {
                is AccessQrConsumePlan.RestartWithImportedKey -> {
                    // The restarted screen signs in with the key, as one opened from a link.
                    prefs.pendingImportedAccessKey = plan.authToken
                    activity.showNotice(plan.noticeMessage)
                    // recreate runs onCreate again with saved state. start then skips the intent,
                    // and resumeImportedKey picks up the key.
                    activity.recreate()
                }
                is AccessQrConsumePlan.Failed -> activity.showError(plan.errorMessage)
            }
            activity.refreshControls()
        }
    }

    private fun requestAccessCode() {
        saveApiBaseUrl()
        // The flag is raised and the controls refreshed before the request, so the code buttons
        // reflect it.
        accessCodeLoading = true
        activity.refreshControls()
        ApiClient.startAccessCodeAsync(activity) { result ->
            accessCodeLoading = false
            val start = result.data
            val plan = deriveAccessCodeRequestResultPlan(
                challengeId = start?.challengeId,
                code = start?.code,
                expiresAt = start?.expiresAt,
                pollAfterMs = start?.pollAfterMs,
                notes = start?.notes,
                errorMessage = result.errorMessage,
                requestedNotice = activity.getString(R.string.access_code_requested_notice),
            )
            when (plan) {
                is AccessCodeRequestResultPlan.Requested -> {
                    savePendingAccessCode(prefs, plan.pendingState)
                    accessCodeMessage = plan.statusMessage
                    // A code's own bot link replaces any earlier connect link.
                    start?.botUrl?.let { telegramUrl = it }
                    activity.showNotice(plan.noticeMessage)
                    // The first poll waits for the delay the server gave.
                    schedulePoll(plan.pollAfterMs)
                }
                is AccessCodeRequestResultPlan.Failed -> activity.showError(plan.errorMessage)
            }
            activity.refreshControls()
        }
    }

    private fun schedulePoll(delayMs: Int) {
        // Any queued poll is cancelled first, so at most one is pending.
        handler.removeCallbacks(pollTask)
        handler.postDelayed(pollTask, delayMs.toLong())
    }

    private fun pollAccessCode() {
        // Returns quietly when hasPendingAccessCode finds nothing to poll, which ends the chain.
        if (!hasPendingAccessCode(prefs, activity.hasSession)) return
        // The id is captured so a reply to an older challenge can be recognised.
        val challengeId = prefs.pendingAccessChallengeId
        ApiClient.pollAccessCodeAsync(activity, challengeId) { result ->
            if (prefs.pendingAccessChallengeId != challengeId) return@pollAccessCodeAsync
            val plan = deriveAccessCodePollPlan(
                challenge = result.data,
                fallbackMessage = result.errorMessage ?: activity.getString(R.string.common_error),
                approvedMessage = activity.getString(R.string.access_code_approved),
                expiredMessage = activity.getString(R.string.access_code_expired),
                invalidMessage = activity.getString(R.string.access_code_invalid),
            )
            when (plan) {
                is AccessCodePollPlan.Pending -> {
                    // Rewrites the pending state with the server's code and expiry where given,
                    // otherwise the stored ones, plus the next delay.
                    savePendingAccessCode(
                        prefs,
                        PendingAccessCodeState(
                            challengeId = challengeId,
                            code = plan.pendingCode ?: prefs.pendingAccessCode,
                            expiresAt = plan.expiresAt ?: prefs.pendingAccessCodeExpiresAt,
                            pollAfterMs = plan.nextPollAfterMs,
                        ),
                    )
                    accessCodeMessage = plan.statusMessage
                    schedulePoll(plan.nextPollAfterMs)
                }
                is AccessCodePollPlan.Approved -> {
                    // Cleared before signing in, so no further poll is scheduled.
                    clearPendingAccessCode(prefs)
                    accessCodeMessage = plan.statusMessage
                    // The plan allows an approval without a token; it cannot sign in.
                    if (plan.authToken.isNullOrBlank()) {
                        activity.showError(activity.getString(R.string.access_code_activation_failed))
                    } else {
                        // The token goes through submitCredential like a typed key, consent check
                        // included.
                        submitCredential(plan.authToken)
                    }
                }
                is AccessCodePollPlan.Expired -> {
                    // An expired or invalid code ends polling: the pending state is cleared and
                    // nothing is rescheduled.
                    clearPendingAccessCode(prefs)
                    accessCodeMessage = plan.statusMessage
                }
                is AccessCodePollPlan.Invalid -> {
                    clearPendingAccessCode(prefs)
                    accessCodeMessage = plan.statusMessage
                }
                is AccessCodePollPlan.Idle -> accessCodeMessage = plan.message
            }
            activity.refreshControls()
        }
    }

    /** After a 401: signs in again with the stored key, silently; a refused key is dropped. */
    fun recoverSession() {
        // The pending code is dropped, so no poll resumes alongside the silent sign-in.
        clearPendingAccessCode(prefs)
        // Skipped while a key or QR request is running, so several lost-session answers start only
        // one silent sign-in.
        if (prefs.storedAccessKey.isNotBlank() && !accessLinkLoading) {
            consumeAccessKey(prefs.storedAccessKey, imported = false, recovery = true)
        }
    }

    private fun logout() {
        // Local state is cleared in the callback whatever the server answered. The error, if any,
        // shows after the reset.
        ApiClient.logoutAsync(activity) { result ->
            activity.resetSession()
            prefs.storedAccessKey = ""
            prefs.participantId = ""
            prefs.pendingImportedAccessKey = ""
            clearPendingAccessCode(prefs)
            prefs.vpnProfileId = ""
            prefs.vpnTunnelName = ""
            prefs.vpnConfigText = ""
            prefs.vpnAssignedAt = ""
            accessCodeMessage = null
            // The tunnel is brought down after its config has been cleared.
            WireGuardController.bringDown(activity)
            RsEventShadeNotification.clear(activity)
            DeviceStatusSyncWorker.enqueueImmediate(activity, "logout")
            result.errorMessage?.let(activity::showError)
            activity.refreshControls()
        }
    }

    private fun showConnectIntro() {
        // Marked shown before the request, so the intro is offered only once, even if it is
        // dismissed or the link fails to load.
        prefs.connectOnboardingShown = true
        // Manual mode off hides the gate's key field while the intro is up. The dialog shows even
        // without a link, with only the message.
        authGateManualMode = false
        ApiClient.loadTelegramIntegrationOverviewAsync(activity) { result ->
            val url = result.data?.connectUrl
            url?.let { telegramUrl = it }
            val message = activity.getString(R.string.connect_intro_message) + (url?.let { "\n\n$it" } ?: "")
            AlertDialog.Builder(activity)
                .setTitle(R.string.connect_intro_title)
                .setMessage(message)
                .setPositiveButton(R.string.connect_intro_open_bot) { _, _ -> openTelegram() }
                .setNegativeButton(R.string.connect_intro_have_key, null)
                .setOnDismissListener {
                    // The dismiss listener runs for either button or a back press, and restores
                    // the key field.
                    authGateManualMode = true
                    activity.refreshControls()
                }
                .show()
        }
    }

    private fun showPermissionsIntroOnce() {
        if (prefs.permissionsOnboardingShown) return
        // The flag is set when the dialog opens, not when it is answered.
        prefs.permissionsOnboardingShown = true
        AlertDialog.Builder(activity)
            .setTitle(R.string.permissions_intro_title)
            .setMessage(R.string.permissions_intro_message)
            .setPositiveButton(R.string.permissions_intro_allow_notifications) { _, _ -> activity.requestNotifications() }
            .setNegativeButton(R.string.permissions_intro_open_access) { _, _ -> activity.showPanel(MainPanel.ACCESS) }
            .show()
    }

    /** The code's own bot link once a code is requested, else the bot's connect link. */
    private fun openTelegram() {
        val url = telegramUrl
        // With no link yet, it fetches the connect link and calls itself again; the second call
        // finds telegramUrl set and opens it.
        if (url == null) {
            ApiClient.loadTelegramIntegrationOverviewAsync(activity) { result ->
                result.data?.connectUrl?.let { telegramUrl = it; openTelegram() }
                    ?: activity.showError(result.errorMessage ?: activity.getString(R.string.common_error))
            }
            return
        }
        try {
            // When no app can open the link, ActivityNotFoundException is shown as a generic
            // error.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (error: ActivityNotFoundException) {
            activity.showError(activity.getString(R.string.common_error))
        }
    }

    /** The scanner is another app: it answers with the QR's text (onActivityResult). */
    private fun scanQr() {
        try {
            // The scanner answers through MainActivity.onActivityResult, which forwards the result
            // here.
            activity.startActivityForResult(Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_QR_SCAN)
        } catch (error: ActivityNotFoundException) {
            activity.showError(activity.getString(R.string.common_error))
        }
    }

    private fun showDocument(titleRes: Int, textRes: Int) {
        AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setMessage(textRes)
            .setPositiveButton(R.string.legal_document_close, null)
            .show()
    }

    private fun saveApiBaseUrl() {
        // A blank field leaves the stored URL as it was.
        if (apiBaseUrlFilled) prefs.apiBaseUrl = apiBaseUrlField.text.toString()
    }

    private fun formatExpiry(expiresAt: String): String {
        if (expiresAt.isBlank()) return ""
        // Parses an ISO instant and shows it as HH:mm in the device's zone; text that does not
        // parse is shown raw.
        val time = runCatching {
            DateTimeFormatter.ofPattern("HH:mm").format(Instant.parse(expiresAt).atZone(ZoneId.systemDefault()))
        }.getOrDefault(expiresAt)
        return activity.getString(R.string.access_code_expires, time)
    }

    private fun click(id: Int, action: () -> Unit) {
        activity.findViewById<View>(id).setOnClickListener { action() }
    }

    companion object {
        /**
         * The request code that onActivityResult matches the scan result by.
         */
        const val REQUEST_QR_SCAN = 4101
        /**
         * The action an external barcode scanner app answers; SCAN_RESULT is the extra that
         * carries the scanned text.
         */
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val SCAN_RESULT = "SCAN_RESULT"
    }
}
