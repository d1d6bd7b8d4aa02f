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
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.vpn.WireGuardController

/**
 * The launcher activity: the shell with its navigation rail, status strip and four panels. It
 * keeps the screen's state and joins the state and plan functions of the MainActivity*.kt files
 * to the views of activity_main.
 */
class MainActivity : Activity() {
    internal val prefs by lazy { NebulaPreferences(this) }
    internal var activePanel = MainPanel.OVERVIEW
        private set
    internal var activeShortcut = ChatShortcut.GENERAL
    internal var toolsExpanded = false
    private var railCollapsed = false
    internal var bootstrap: ChatBootstrap? = null
    internal var bootstrapLoading = false
    private lateinit var directoryScreen: MainActivityDirectoryScreen
    private lateinit var systemScreen: MainActivitySystemScreen
    private lateinit var settingsScreen: MainActivitySettingsScreen

    internal val hasSession: Boolean get() = prefs.sessionToken.isNotBlank()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindShell()
        directoryScreen = MainActivityDirectoryScreen(this)
        systemScreen = MainActivitySystemScreen(this)
        settingsScreen = MainActivitySettingsScreen(this, systemScreen)
        showPanel(MainPanel.OVERVIEW)
        if (hasSession) loadBootstrap()
        refreshControls()
    }

    private fun bindShell() {
        findViewById<View>(R.id.statusCard).setOnClickListener { showPanel(deriveOverviewTargetPanel(activePanel)) }
        findViewById<View>(R.id.railToggleButton).setOnClickListener {
            railCollapsed = !railCollapsed
            applyRail()
        }
        mapOf(
            R.id.generalTabButton to ChatShortcut.GENERAL,
            R.id.eventOpsTabButton to ChatShortcut.EVENT_OPS,
            R.id.marketTabButton to ChatShortcut.MARKET,
            R.id.whiteStarOneTabButton to ChatShortcut.WHITE_STAR,
            R.id.personalTabButton to ChatShortcut.PERSONAL,
        ).forEach { (id, shortcut) -> findViewById<View>(id).setOnClickListener { openShortcut(shortcut) } }
        findViewById<View>(R.id.directoryTabButton).setOnClickListener { showPanel(MainPanel.DIRECTORY) }
        findViewById<View>(R.id.accessTabButton).setOnClickListener { showPanel(MainPanel.ACCESS) }
        applyRail()
    }

    private fun applyRail() {
        val rail = buildRailVisibilityState(railCollapsed, resources.getDimensionPixelSize(R.dimen.rail_width))
        val host = findViewById<View>(R.id.navigationRailHost)
        host.layoutParams = host.layoutParams.apply { width = rail.targetWidth }
        findViewById<View>(R.id.navigationRail).translationX = rail.targetTranslation
        findViewById<ImageView>(R.id.railToggleIcon).setImageResource(rail.toggleIconRes)
    }

    internal fun openShortcut(shortcut: ChatShortcut) {
        activeShortcut = shortcut
        showPanel(MainPanel.CHAT)
    }

    internal fun showPanel(panel: MainPanel) {
        activePanel = panel
        val state = buildPanelVisibilityState(panel, toolsExpanded)
        findViewById<View>(R.id.overviewPanel).visibility = visibleIf(state.overviewVisible)
        findViewById<View>(R.id.chatPanel).visibility = visibleIf(state.chatVisible)
        findViewById<View>(R.id.directoryPanel).visibility = visibleIf(state.directoryVisible)
        findViewById<View>(R.id.accessPanel).visibility = visibleIf(state.accessVisible)
        if (state.collapseTools) toolsExpanded = false
        val chatTab = when (activeShortcut) {
            ChatShortcut.GENERAL -> R.id.generalTabButton
            ChatShortcut.EVENT_OPS -> R.id.eventOpsTabButton
            ChatShortcut.MARKET -> R.id.marketTabButton
            ChatShortcut.WHITE_STAR -> R.id.whiteStarOneTabButton
            ChatShortcut.PERSONAL -> R.id.personalTabButton
        }
        listOf(
            R.id.generalTabButton, R.id.eventOpsTabButton, R.id.marketTabButton, R.id.whiteStarOneTabButton,
            R.id.personalTabButton,
        ).forEach { id -> updateRailButtonState(findViewById(id), state.chatVisible && id == chatTab) }
        updateRailButtonState(findViewById(R.id.directoryTabButton), state.directoryVisible)
        updateRailButtonState(findViewById(R.id.accessTabButton), state.accessVisible)
        updateRailButtonState(findViewById(R.id.commandLaunchButton), state.commandLaunchSelected)
        if (state.shouldLoadAppPlayerDirectory) directoryScreen.load()
        refreshControls()
    }

    /** Opens a pilot's card (from the directory or an author's avatar in the chat). */
    internal fun openPlayerCard(participantId: String) {
        directoryScreen.openPlayerCard(participantId)
    }

    internal fun loadBootstrap() {
        bootstrapLoading = true
        refreshControls()
        ApiClient.loadChatBootstrapAsync(this) { result ->
            bootstrapLoading = false
            if (!recoverIfSessionLost(result)) {
                bootstrap = result.data ?: bootstrap
                result.errorMessage?.let(::showError)
                settingsScreen.onBootstrap()
            }
            refreshControls()
        }
    }

    /** Any call answered 401 means the session is gone: the screen is reset. */
    internal fun <T> recoverIfSessionLost(result: ApiResult<T>): Boolean {
        if (!shouldRecoverSession(result.statusCode)) return false
        val reset = buildSessionRecoveryResetState()
        if (reset.clearBootstrap) bootstrap = null
        toolsExpanded = reset.toolsExpanded
        if (reset.clearSelectedChannelId) prefs.selectedChannelId = ""
        prefs.sessionToken = ""
        refreshControls()
        return true
    }

    internal fun buildStatusInput(): MainStatusInput = MainStatusInput(
        accessLinkLoading = false,
        accessCodeLoading = false,
        bootstrapLoading = bootstrapLoading,
        timelineLoading = false,
        vpnProfileLoading = systemScreen.vpnProfileLoading,
        hasSessionToken = hasSession,
        vpnActive = WireGuardController.isActive(),
        hasBootstrap = bootstrap != null,
        notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled(),
        backgroundModeEnabled = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName),
        selectedChannelId = null,
        composerHasText = false,
        composerHasAttachment = false,
        selectedChannelKind = null,
        markingRead = false,
        signalSending = false,
        signalTitleFilled = false,
        signalBodyFilled = false,
        battleSubmitting = false,
        battleTotalScoreFilled = false,
        battleBattlesFilled = false,
        selectedPilotCount = 0,
        isWhiteStarShortcut = activeShortcut == ChatShortcut.WHITE_STAR,
        whiteStarTaskFilled = false,
        whiteStarPilotFilled = false,
        whiteStarDirectiveFilled = false,
        whiteStarEtaFilled = false,
        whiteStarChannelResolved = false,
        hasVpnProfile = prefs.vpnConfigText.isNotBlank(),
        vpnAllowed = WireGuardController.prepare(this) == null,
        apiBaseUrlFilled = false,
        accessKeyFilled = false,
    )

    /** Recomputes the status strip and every button's enabled state from the screen's state. */
    internal fun refreshControls() {
        val input = buildStatusInput()
        val state = deriveMainControlState(input)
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
        findViewById<View>(R.id.syncProgress).visibility = visibleIf(state.mainStatus == MainStatusKind.SYNCING)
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
            setText(if (input.vpnActive) R.string.stop_secure_channel else R.string.start_secure_channel)
        }
        settingsScreen.refresh(input)
        systemScreen.reportIfChanged(input)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        systemScreen.onActivityResult(requestCode, resultCode)
        settingsScreen.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        systemScreen.onRequestPermissionsResult(requestCode, grantResults)
    }

    internal fun showNotice(message: String) {
        findViewById<TextView>(R.id.errorView).visibility = View.GONE
        findViewById<TextView>(R.id.noticeView).apply {
            text = message
            visibility = visibleIf(message.isNotBlank())
        }
    }

    internal fun showError(message: String) {
        findViewById<TextView>(R.id.noticeView).visibility = View.GONE
        findViewById<TextView>(R.id.errorView).apply {
            text = message
            visibility = visibleIf(message.isNotBlank())
        }
    }
}

internal fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
