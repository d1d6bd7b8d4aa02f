/*
 * Runs the main screen. The activity owns the state that the seven screen helpers share: the
 * active panel and shortcut, the tools flag, the loaded bootstrap and its loading flag. The
 * helpers read and write that state through the activity, and then call refreshControls.
 * refreshControls takes a fresh MainStatusInput snapshot from the activity, the helpers, prefs and
 * system services, derives a MainControlState, and pushes it into the status strip, the buttons
 * and the helpers. showPanel is the one path for switching panels. loadBootstrap and
 * recoverIfSessionLost form the session loop: a status accepted by shouldRecoverSession resets the
 * session and hands sign-in back to the access screen.
 */
package com.fenriza.notify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import com.fenriza.notify.data.ChatBootstrap
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.vpn.WireGuardController

/**
 * The launcher activity: the shell with its navigation rail, status strip and four panels. It
 * keeps the screen's state and joins the state and plan functions of the MainActivity*.kt files
 * to the views of activity_main.
 */
class MainActivity : Activity() {
    /**
     * Lazy, so the preferences are built on first use, once the activity has a context. The
     * helpers reach this same instance through activity.prefs.
     */
    internal val prefs by lazy { NebulaPreferences(this) }
    /**
     * Only showPanel writes this. After a silent re-sign-in, the access screen re-shows it with
     * showPanel(activePanel), so the open panel's load runs again.
     */
    internal var activePanel = MainPanel.OVERVIEW
        private set
    /**
     * Set by openShortcut and openDirectChannel before they call showPanel, so the rail highlight
     * in showPanel already sees the new shortcut.
     */
    internal var activeShortcut = ChatShortcut.GENERAL
    /**
     * Other helpers may set this. showPanel clears it when the visibility state asks for
     * collapseTools, and resetSession sets it from the reset state.
     */
    internal var toolsExpanded = false
    /**
     * Toggled only by the rail toggle button. applyRail turns it into the host width, the rail
     * offset and the icon.
     */
    private var railCollapsed = false
    /**
     * Null until the first load brings data, and again after a session reset that clears it. A
     * failed reload keeps the previous value. The officer check and buildStatusInput read it.
     */
    internal var bootstrap: ChatBootstrap? = null
    /**
     * True from the start of loadBootstrap until its callback, and fed into the status input.
     */
    internal var bootstrapLoading = false
    /**
     * Assigned in onCreate only after setContentView, because helpers find their views when they
     * are constructed; the access screen, for one, looks up its fields in its initializers.
     * Reading any of these before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var overviewScreen: MainActivityOverviewScreen
    private lateinit var accessScreen: MainActivityAccessScreen
    private lateinit var chatScreen: MainActivityChatScreen
    private lateinit var commandScreen: MainActivityCommandScreen
    private lateinit var directoryScreen: MainActivityDirectoryScreen
    private lateinit var systemScreen: MainActivitySystemScreen
    private lateinit var settingsScreen: MainActivitySettingsScreen

    /**
     * Signed in means only that a non-blank token is stored. Whether the server still accepts it
     * is found out later, by recoverIfSessionLost.
     */
    internal val hasSession: Boolean get() = prefs.sessionToken.isNotBlank()

    /** The rail's chat tab of each shortcut. */
    private val shortcutTabs = mapOf(
        ChatShortcut.GENERAL to R.id.generalTabButton,
        ChatShortcut.EVENT_OPS to R.id.eventOpsTabButton,
        ChatShortcut.MARKET to R.id.marketTabButton,
        ChatShortcut.WHITE_STAR to R.id.whiteStarOneTabButton,
        ChatShortcut.PERSONAL to R.id.personalTabButton,
    )

    /** Leaders and officers get the command tools; the bootstrap's viewer role tells. */
    internal val hasOfficerCommandAccess: Boolean
        get() = bootstrap?.viewerRole == "officer" || bootstrap?.viewerRole == "leader"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Order matters: the command screen takes the chat screen and the settings screen takes
        // the system screen, so both are built first.
        overviewScreen = MainActivityOverviewScreen(this)
        chatScreen = MainActivityChatScreen(this)
        commandScreen = MainActivityCommandScreen(this, chatScreen)
        accessScreen = MainActivityAccessScreen(this)
        directoryScreen = MainActivityDirectoryScreen(this)
        systemScreen = MainActivitySystemScreen(this)
        settingsScreen = MainActivitySettingsScreen(this, systemScreen)
        bindShell()
        // OVERVIEW is shown before any load or intent handling, so activePanel and the panel views
        // are set before anything can switch panels.
        showPanel(MainPanel.OVERVIEW)
        // A load starts only when a token is stored. Without one, the access screen below starts
        // sign-in.
        if (hasSession) loadBootstrap()
        // A recreate passes saved state, so firstCreate is false and the launching link is not
        // read a second time.
        accessScreen.start(intent, firstCreate = savedInstanceState == null)
        // Runs after the access screen has read the link, so an API setting the link carries is
        // already stored.
        chatScreen.handleLaunchIntent(intent)
        refreshControls()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this intent instead of the launching one.
        setIntent(intent)
        // Unlike onCreate, every new intent is read. A link with accessKey only stores the key,
        // and resumeImportedKey on the next line consumes it.
        accessScreen.readIntent(intent)
        accessScreen.resumeImportedKey()
        chatScreen.handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Permissions may have changed while the app was away, and a notification's action may have been used.
        overviewScreen.renderOverview()
        refreshControls()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to each helper, and each filters by its own request code. The access
        // screen, for example, acts only on REQUEST_QR_SCAN with RESULT_OK.
        accessScreen.onActivityResult(requestCode, resultCode, data)
        chatScreen.onActivityResult(requestCode, resultCode, data)
        systemScreen.onActivityResult(requestCode, resultCode)
        settingsScreen.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Cancels the access screen's queued code poll, so it cannot fire on the main handler
        // after the activity is gone.
        accessScreen.stop()
        overviewScreen.stop()
        super.onDestroy()
    }

    private fun bindShell() {
        // The status card jumps to the panel that deriveOverviewTargetPanel picks for the current
        // one.
        findViewById<View>(R.id.statusCard).setOnClickListener { showPanel(deriveOverviewTargetPanel(activePanel)) }
        findViewById<View>(R.id.railToggleButton).setOnClickListener {
            railCollapsed = !railCollapsed
            applyRail()
        }
        // One listener per shortcut tab, and all of them go through openShortcut.
        shortcutTabs.forEach { (shortcut, id) -> findViewById<View>(id).setOnClickListener { openShortcut(shortcut) } }
        findViewById<View>(R.id.directoryTabButton).setOnClickListener { showPanel(MainPanel.DIRECTORY) }
        findViewById<View>(R.id.accessTabButton).setOnClickListener { showPanel(MainPanel.ACCESS) }
        // Applies the starting, expanded rail.
        applyRail()
    }

    private fun applyRail() {
        // The flag and the rail_width dimension become a host width, a rail translation and the
        // toggle icon.
        val rail = buildRailVisibilityState(railCollapsed, resources.getDimensionPixelSize(R.dimen.rail_width))
        val host = findViewById<View>(R.id.navigationRailHost)
        // The params are assigned back rather than only mutated, because setting layoutParams
        // requests a new layout.
        host.layoutParams = host.layoutParams.apply { width = rail.targetWidth }
        findViewById<View>(R.id.navigationRail).translationX = rail.targetTranslation
        findViewById<ImageView>(R.id.railToggleIcon).setImageResource(rail.toggleIconRes)
    }

    internal fun openShortcut(shortcut: ChatShortcut) {
        // Set before showPanel so the rail lights the new tab.
        activeShortcut = shortcut
        showPanel(MainPanel.CHAT)
        chatScreen.activateShortcut(shortcut)
    }

    internal fun showPanel(panel: MainPanel) {
        activePanel = panel
        // The state depends on both the panel and toolsExpanded, and each of the four panel views
        // takes its visibility from it.
        val state = buildPanelVisibilityState(panel, toolsExpanded)
        findViewById<View>(R.id.overviewPanel).visibility = visibleIf(state.overviewVisible)
        findViewById<View>(R.id.chatPanel).visibility = visibleIf(state.chatVisible)
        findViewById<View>(R.id.directoryPanel).visibility = visibleIf(state.directoryVisible)
        findViewById<View>(R.id.accessPanel).visibility = visibleIf(state.accessVisible)
        // The state was derived from the old flag. Helpers rendered below, and refreshControls,
        // see the collapsed value.
        if (state.collapseTools) toolsExpanded = false
        // A shortcut tab is lit only while the chat panel shows and the tab is the active
        // shortcut. On DIRECTORY, for example, no chat tab is lit.
        shortcutTabs.forEach { (shortcut, id) ->
            updateRailButtonState(findViewById(id), state.chatVisible && shortcut == activeShortcut)
        }
        updateRailButtonState(findViewById(R.id.directoryTabButton), state.directoryVisible)
        updateRailButtonState(findViewById(R.id.accessTabButton), state.accessVisible)
        overviewScreen.onPanelShown(state)
        chatScreen.render()
        // The visibility state decides whether the directory loads, not the panel value itself.
        if (state.shouldLoadAppPlayerDirectory) directoryScreen.load()
        refreshControls()
    }

    /** The notifications permission, asked for from the permissions intro or the access panel. */
    internal fun requestNotifications() = systemScreen.requestNotifications()

    /** A direct channel, opened in the chat under the personal shortcut. */
    internal fun openDirectChannel(channelId: String) {
        // PERSONAL is set before showPanel, as in openShortcut, so the rail highlight matches the
        // direct channel.
        activeShortcut = ChatShortcut.PERSONAL
        showPanel(MainPanel.CHAT)
        chatScreen.openDirectChannel(channelId)
    }

    /** Opens a pilot's card (from the directory or an author's avatar in the chat). */
    internal fun openPlayerCard(participantId: String) {
        directoryScreen.openPlayerCard(participantId)
    }

    internal fun loadBootstrap() {
        // The flag is raised and the controls refreshed before the request, so the strip reflects
        // the load while it runs.
        bootstrapLoading = true
        refreshControls()
        ApiClient.loadChatBootstrapAsync(this) { result ->
            bootstrapLoading = false
            // When the session was lost, the reset and silent sign-in replace the normal handling,
            // and the bootstrap stays cleared.
            if (!recoverIfSessionLost(result)) {
                // A result without data keeps the last bootstrap. A failed reload after a good one
                // leaves the old viewer role and name in place.
                bootstrap = result.data ?: bootstrap
                // The error shows even when data also arrived.
                result.errorMessage?.let(::showError)
                overviewScreen.onBootstrapLoaded()
                chatScreen.onBootstrapLoaded(result.errorMessage)
                // Only a loaded bootstrap reloads the cabinet: after a failed one, the chat's fallback notice stays.
                if (result.data != null) settingsScreen.onBootstrap()
            }
            // Runs on both branches, including after a session recovery.
            refreshControls()
        }
    }

    /**
     * Any call answered 401 means the session is gone: the screen is reset and signs in again
     * silently with the stored key.
     */
    internal fun <T> recoverIfSessionLost(result: ApiResult<T>): Boolean {
        // False means the caller goes on with its own handling. True means this method has taken
        // over the result.
        if (!shouldRecoverSession(result.statusCode)) return false
        // The reset runs first, so the token is blank and the gate shows before the silent sign-in
        // starts.
        resetSession()
        accessScreen.recoverSession()
        return true
    }

    /** Drops the session and the state buildSessionRecoveryResetState selects; the gate shows. */
    internal fun resetSession() {
        // The token is always cleared; buildSessionRecoveryResetState chooses what else goes.
        val reset = buildSessionRecoveryResetState()
        if (reset.clearBootstrap) bootstrap = null
        if (reset.clearTimeline) chatScreen.clearTimeline()
        toolsExpanded = reset.toolsExpanded
        if (reset.clearSelectedChannelId) prefs.selectedChannelId = ""
        // Blanking the token makes hasSession false, so the next render shows the gate overlay.
        prefs.sessionToken = ""
        if (reset.clearRsQueueOverview) overviewScreen.clearRsQueueOverview()
        refreshControls()
    }

    /**
     * A snapshot read fresh on every call, with nothing cached. Because it reads the lateinit
     * helpers, it must not run until onCreate has built all of them. A blank selected channel
     * becomes null, and vpnAllowed is true only when WireGuardController.prepare returns null.
     */
    internal fun buildStatusInput(): MainStatusInput = MainStatusInput(
        accessLinkLoading = accessScreen.accessLinkLoading,
        accessCodeLoading = accessScreen.accessCodeLoading,
        bootstrapLoading = bootstrapLoading,
        timelineLoading = chatScreen.timelineLoading,
        vpnProfileLoading = systemScreen.vpnProfileLoading,
        hasSessionToken = hasSession,
        vpnActive = WireGuardController.isActive(),
        hasBootstrap = bootstrap != null,
        notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled(),
        backgroundModeEnabled = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName),
        selectedChannelId = prefs.selectedChannelId.ifBlank { null },
        composerHasText = chatScreen.composerHasText,
        composerHasAttachment = chatScreen.composerHasAttachment,
        selectedChannelKind = chatScreen.selectedChannel?.kind,
        markingRead = chatScreen.markingRead,
        signalSending = commandScreen.signalSending,
        signalTitleFilled = commandScreen.signalTitleFilled,
        signalBodyFilled = commandScreen.signalBodyFilled,
        battleSubmitting = commandScreen.battleSubmitting,
        battleTotalScoreFilled = commandScreen.battleTotalScoreFilled,
        battleBattlesFilled = commandScreen.battleBattlesFilled,
        selectedPilotCount = commandScreen.selectedPilotCount,
        isWhiteStarShortcut = activeShortcut == ChatShortcut.WHITE_STAR,
        whiteStarTaskFilled = commandScreen.whiteStarTaskFilled,
        whiteStarPilotFilled = commandScreen.whiteStarPilotFilled,
        whiteStarDirectiveFilled = commandScreen.whiteStarDirectiveFilled,
        whiteStarEtaFilled = commandScreen.whiteStarEtaFilled,
        whiteStarChannelResolved = commandScreen.whiteStarChannelResolved,
        hasVpnProfile = prefs.vpnConfigText.isNotBlank(),
        vpnAllowed = WireGuardController.prepare(this) == null,
        apiBaseUrlFilled = accessScreen.apiBaseUrlFilled,
        accessKeyFilled = accessScreen.accessKeyFilled,
    )

    /** Recomputes the status strip and every button's enabled state from the screen's state. */
    internal fun refreshControls() {
        val input = buildStatusInput()
        // deriveMainControlState maps the snapshot to one status kind plus an enabled flag for
        // each control set below.
        val state = deriveMainControlState(input)
        // The when is used as a value over the status kind, so a new MainStatusKind stops
        // compiling until it gets a string here.
        findViewById<TextView>(R.id.statusValue).setText(
            when (state.mainStatus) {
                MainStatusKind.SYNCING -> R.string.status_syncing
                MainStatusKind.MISSING_SESSION -> R.string.status_missing_session
                MainStatusKind.VPN_ACTIVE -> R.string.status_connected
                MainStatusKind.READY_CHAT -> R.string.status_ready_chat
                MainStatusKind.READY -> R.string.status_ready
                MainStatusKind.PERMISSION_REQUIRED -> R.string.status_permission_required
            },
        )
        // The progress bar shows only with the SYNCING status.
        findViewById<View>(R.id.syncProgress).visibility = visibleIf(state.mainStatus == MainStatusKind.SYNCING)
        accessScreen.render(state)
        findViewById<View>(R.id.sendButton).isEnabled = state.sendEnabled
        findViewById<View>(R.id.refreshButton).isEnabled = state.refreshEnabled
        findViewById<View>(R.id.markReadButton).isEnabled = state.markReadEnabled
        // The command buttons' enabled flags are set after commandScreen.render, so these values
        // are the last ones applied.
        commandScreen.render()
        findViewById<View>(R.id.sendBroadcastButton).isEnabled = state.sendBroadcastEnabled
        findViewById<View>(R.id.prefillPingButton).isEnabled = state.prefillPingEnabled
        findViewById<View>(R.id.submitBattleResultButton).isEnabled = state.submitBattleResultEnabled
        findViewById<View>(R.id.whiteStarPublishTaskButton).isEnabled = state.whiteStarPublishTaskEnabled
        findViewById<View>(R.id.whiteStarPrefillTimerButton).isEnabled = state.whiteStarPrefillTimerEnabled
        findViewById<View>(R.id.whiteStarPrefillStatusButton).isEnabled = state.whiteStarPrefillStatusEnabled
        // Permissions and the secure channel (access panel).
        findViewById<TextView>(R.id.notificationsStatusValue).setText(
            if (state.notificationsStatus == ToggleStatusKind.READY) R.string.notifications_allowed else R.string.status_permission_required,
        )
        findViewById<TextView>(R.id.backgroundModeStatusValue).setText(
            if (state.backgroundModeStatus == ToggleStatusKind.READY) R.string.background_mode_enabled else R.string.background_mode_hint,
        )
        findViewById<TextView>(R.id.vpnPermissionStatusValue).setText(
            if (state.vpnPermissionStatus == ToggleStatusKind.READY) R.string.vpn_permission_ready else R.string.vpn_permission_hint,
        )
        findViewById<TextView>(R.id.vpnProfileStatusValue).setText(
            if (state.vpnProfileStatus == VpnProfileStatusKind.READY) R.string.vpn_profile_ready else R.string.vpn_profile_missing,
        )
        findViewById<Button>(R.id.vpnToggleButton).apply {
            isEnabled = state.vpnToggleEnabled
            // The label follows the live tunnel state from the input, not a derived state.
            setText(if (input.vpnActive) R.string.stop_secure_channel else R.string.start_secure_channel)
        }
        // Both helpers get the same snapshot the strip was built from.
        settingsScreen.refresh(input)
        systemScreen.reportIfChanged(input)
    }

    /** The channel menu's order item (the chat screen owns the menu, the command tools the orders). */
    internal fun openCommandOrders(channel: ChatChannel) = commandScreen.openOrders(channel)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the system screen handles permission results.
        systemScreen.onRequestPermissionsResult(requestCode, grantResults)
    }

    internal fun showNotice(message: String) {
        // The notice and the error share one slot: showing one hides the other, and a blank
        // message hides both.
        findViewById<TextView>(R.id.errorView).visibility = View.GONE
        findViewById<TextView>(R.id.noticeView).apply {
            text = message
            visibility = visibleIf(message.isNotBlank())
        }
    }

    internal fun showError(message: String) {
        // Mirror of showNotice: the notice is hidden, and a blank message leaves nothing shown.
        findViewById<TextView>(R.id.noticeView).visibility = View.GONE
        findViewById<TextView>(R.id.errorView).apply {
            text = message
            visibility = visibleIf(message.isNotBlank())
        }
    }

    /**
     * Stored as acceptedLegalVersion when the user consents. deriveManualCredentialPlan gets both
     * values to decide whether to ask again.
     */
    companion object {
        /** The version of the terms and privacy policy the legal consent dialog asks to accept. */
        internal const val CURRENT_LEGAL_VERSION = "2026-12"
    }
}

/**
 * GONE rather than INVISIBLE, so hidden views take no layout space.
 */
internal fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
