/*
 * Drives the overview panel and the Red Star queue card from three sources: the activity's
 * bootstrap, the queue overview and the RS EVENT leaderboard, each loaded asynchronously through
 * ApiClient. Every load or queue action stores its result in a field and then calls
 * renderQueueCard and renderOverview. Those two redraw their views from the stored state. A lost
 * session, as judged by the activity, discards the result but still re-renders. Queue actions pass
 * a preflight, mark an action in flight and take the returned overview as the new state, keeping
 * the RS EVENT shade notification in step with it. A main-looper handler redraws the season
 * countdown each second while the overview panel is active. Operation slots are a list kept in
 * prefs and edited through a popup menu.
 */
package com.fenriza.notify

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import com.fenriza.notify.data.RsEventLeaderboard
import com.fenriza.notify.data.RsQueueActionResult
import com.fenriza.notify.data.RsQueueOverview
import com.fenriza.notify.data.formatChatEnumLabel
import com.fenriza.notify.data.formatChatTimestamp
import com.fenriza.notify.push.RsEventShadeNotification
import com.fenriza.notify.rs.RedStarQueueActionPreflight
import com.fenriza.notify.rs.RedStarQueueSubmitPreflight
import com.fenriza.notify.rs.buildRedStarQueueActionNotice
import com.fenriza.notify.rs.buildRedStarQueueCardState
import com.fenriza.notify.rs.buildRedStarQueueNotificationsNotice
import com.fenriza.notify.rs.deriveRedStarQueueFieldPrefill
import com.fenriza.notify.rs.preflightRedStarQueueAction
import com.fenriza.notify.rs.preflightRedStarQueueSubmit
import com.fenriza.notify.rs.shouldLoadRedStarQueueOverview

/**
 * The overview panel (inbox counters, last notification action, season countdown, operation
 * slots, RS EVENT leaderboard) and the Red Star queue card of the access panel. Both read the same
 * queue overview, so one class owns it, its loading and the queue actions.
 */
internal class MainActivityOverviewScreen(private val activity: MainActivity) {
    /**
     * Bound to the main looper, so countdown ticks run on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val inboxValue: TextView = activity.findViewById(R.id.inboxValue)
    private val unreadCountValue: TextView = activity.findViewById(R.id.unreadCountValue)
    private val urgentCountValue: TextView = activity.findViewById(R.id.urgentCountValue)
    private val lastActionValue: TextView = activity.findViewById(R.id.lastActionValue)
    private val seasonTitleValue: TextView = activity.findViewById(R.id.seasonTitleValue)
    private val seasonStatusValue: TextView = activity.findViewById(R.id.seasonStatusValue)
    private val countdownView: TextView = activity.findViewById(R.id.redStarCountdownOverlay)
    private val slotsContainer: LinearLayout = activity.findViewById(R.id.operationsSlotsContainer)
    private val leaderboardCard: View = activity.findViewById(R.id.rsLeaderboardCard)
    private val leaderboardTitle: TextView = activity.findViewById(R.id.rsLeaderboardTitle)
    private val leaderboardMeta: TextView = activity.findViewById(R.id.rsLeaderboardMeta)
    private val leaderboardList: LinearLayout = activity.findViewById(R.id.rsLeaderboardList)
    private val leaderboardEmpty: TextView = activity.findViewById(R.id.rsLeaderboardEmpty)
    private val queueOverviewValue: TextView = activity.findViewById(R.id.rsQueueOverviewValue)
    private val queueWaitingValue: TextView = activity.findViewById(R.id.rsQueueWaitingValue)
    private val levelField: EditText = activity.findViewById(R.id.rsQueueLevelField)
    private val noteField: EditText = activity.findViewById(R.id.rsQueueNoteField)
    private val requestButton: Button = activity.findViewById(R.id.rsQueueRequestButton)
    private val cancelButton: Button = activity.findViewById(R.id.rsQueueCancelButton)
    private val notificationsButton: Button = activity.findViewById(R.id.rsQueueToggleNotificationsButton)

    // The layout has no id for the recent requests, so their list is added to the card here.
    private val recentRequestsList = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        (queueOverviewValue.parent as LinearLayout).addView(this)
    }

    /**
     * Read by the queue card, the season line and the operation slots; it is null until a load
     * succeeds and again after clearRsQueueOverview.
     */
    private var rsOverview: RsQueueOverview? = null
    /**
     * Set before the overview request and cleared first in its callback; passed with
     * rsActionInFlight to buildRedStarQueueCardState.
     */
    private var rsLoading = false
    /**
     * True from the start of a queue action until its callback runs, whatever the outcome.
     */
    private var rsActionInFlight = false
    /**
     * Keeps the last leaderboard that loaded; a failed reload leaves it in place.
     */
    private var leaderboard: RsEventLeaderboard? = null

    /** Re-renders the countdown every second while the overview panel is shown. */
    private val countdownTick = object : Runnable {
        override fun run() {
            // Dropping any pending tick first keeps at most one queued, even though onPanelShown
            // calls run() directly each time the panel is shown.
            handler.removeCallbacks(this)
            // The loop ends itself once the activity is destroyed or another panel is active;
            // showing the overview again restarts it through onPanelShown.
            if (activity.isDestroyed || activity.activePanel != MainPanel.OVERVIEW) return
            renderSeason()
            handler.postDelayed(this, 1_000L)
        }
    }

    init {
        levelField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // The request button follows the entered level.
            override fun afterTextChanged(s: Editable?) = renderQueueCard()
        })
        requestButton.setOnClickListener { submitRequest() }
        cancelButton.setOnClickListener { cancelRequest() }
        notificationsButton.setOnClickListener { toggleNotifications() }
        // First render happens before any overview exists, from the session state and the field
        // text alone.
        renderQueueCard()
    }

    /** After each bootstrap load: the counters, then the leaderboard and the queue overview. */
    fun onBootstrapLoaded() {
        renderOverview()
        loadLeaderboard()
        loadRedStarQueue()
    }

    fun onPanelShown(state: PanelVisibilityState) {
        // The panel state decides whether the queue overview is wanted; loadRedStarQueue applies
        // its own gate on top.
        if (state.shouldLoadRedStarQueue) loadRedStarQueue()
        if (state.overviewVisible) {
            renderOverview()
            // Calling run() directly draws the countdown at once and starts the one-second loop.
            countdownTick.run()
        }
    }

    /** The activity is gone: no further tick. */
    fun stop() = handler.removeCallbacks(countdownTick)

    /**
     * Drops the queue overview so the card, season line and slots stop showing it; nothing is
     * reloaded here.
     */
    fun clearRsQueueOverview() {
        rsOverview = null
        renderQueueCard()
        renderOverview()
    }

    private fun loadRedStarQueue() {
        val hasOverview = rsOverview != null
        // The gate also sees whether a load is already running and whether an overview is cached,
        // so repeated calls do not stack requests.
        if (!shouldLoadRedStarQueueOverview(activity.hasSession, false, rsLoading, hasOverview, activity.activePanel)) {
            return
        }
        rsLoading = true
        // Renders with rsLoading set so the card reflects the pending request.
        renderQueueCard()
        ApiClient.loadRedStarQueueOverviewAsync(activity) { result ->
            rsLoading = false
            if (!activity.recoverIfSessionLost(result)) {
                result.data?.let { overview ->
                    rsOverview = overview
                    // The prefill helper sees the new overview and what is typed now; a null value
                    // leaves that field as the user typed it.
                    val prefill = deriveRedStarQueueFieldPrefill(overview, levelField.text.toString(), noteField.text.toString())
                    prefill.levelText?.let(levelField::setText)
                    prefill.noteText?.let(noteField::setText)
                    // The shade notification is synced from the same overview the card shows.
                    RsEventShadeNotification.sync(activity, overview)
                }
                // Data and error are handled independently, so a result carrying both stores the
                // data and still shows the error.
                result.errorMessage?.let(activity::showError)
            }
            renderQueueCard()
            renderOverview()
        }
    }

    private fun loadLeaderboard() {
        // Without a session no request is made; renderLeaderboard also hides the card in that
        // case.
        if (!activity.hasSession) return
        ApiClient.loadRedStarEventLeaderboardAsync(activity) { result ->
            if (!activity.recoverIfSessionLost(result)) {
                // A result without data keeps the previous leaderboard.
                leaderboard = result.data ?: leaderboard
                result.errorMessage?.let(activity::showError)
            }
            // Redraws the whole overview, not only the leaderboard, because the operation slots
            // read the leaderboard too.
            renderOverview()
        }
    }

    private fun submitRequest() {
        // The submit preflight gets the session state, the raw field texts and the two error texts
        // it may report; Allowed carries the parsed level and note.
        val preflight = preflightRedStarQueueSubmit(
            activity.hasSession,
            levelField.text.toString(),
            noteField.text.toString(),
            activity.getString(R.string.status_missing_session),
            "Уровень КЗ — число от 1 до 12.",
        )
        // Submit goes straight to runAction after its own preflight, while cancel and toggle go
        // through runCheckedAction, which checks only the session.
        when (preflight) {
            is RedStarQueueSubmitPreflight.Blocked -> activity.showError(preflight.errorMessage)
            is RedStarQueueSubmitPreflight.Allowed -> runAction(::buildRedStarQueueActionNotice) { callback ->
                ApiClient.createRedStarQueueRequestAsync(activity, preflight.input.level, preflight.input.note, callback)
            }
        }
    }

    private fun cancelRequest() {
        runCheckedAction(::buildRedStarQueueActionNotice) { callback ->
            ApiClient.cancelRedStarQueueRequestAsync(activity, callback)
        }
    }

    private fun toggleNotifications() {
        // The requested state is the opposite of the cached one: true becomes false, and false or
        // no overview at all becomes true.
        val enabled = rsOverview?.notificationsEnabled != true
        // The notice is built from the state the hub returns, not from the requested value.
        runCheckedAction({ buildRedStarQueueNotificationsNotice(it.overview.notificationsEnabled) }) { callback ->
            ApiClient.updateRedStarQueueSubscriptionAsync(activity, enabled, callback)
        }
    }

    private fun runCheckedAction(
        notice: (RsQueueActionResult) -> String,
        call: ((ApiResult<RsQueueActionResult>) -> Unit) -> Unit,
    ) {
        // The session preflight runs before any request; when blocked, only the error is shown and
        // no flag changes.
        when (val preflight = preflightRedStarQueueAction(activity.hasSession, activity.getString(R.string.status_missing_session))) {
            is RedStarQueueActionPreflight.Blocked -> activity.showError(preflight.errorMessage)
            RedStarQueueActionPreflight.Allowed -> runAction(notice, call)
        }
    }

    /** Every action answers with the new overview, which replaces the card's and the RS EVENT notification's. */
    private fun runAction(
        notice: (RsQueueActionResult) -> String,
        call: ((ApiResult<RsQueueActionResult>) -> Unit) -> Unit,
    ) {
        // The in-flight flag is rendered before the call so the card can disable its buttons while
        // the request runs.
        rsActionInFlight = true
        renderQueueCard()
        call { result ->
            rsActionInFlight = false
            if (!activity.recoverIfSessionLost(result)) {
                val data = result.data
                if (data != null) {
                    // Only a successful action replaces the overview; on failure the old one stays
                    // and the error is shown instead.
                    rsOverview = data.overview
                    RsEventShadeNotification.sync(activity, data.overview)
                    activity.showNotice(notice(data))
                } else {
                    result.errorMessage?.let(activity::showError)
                }
            }
            // Both renders run on every outcome, so the in-flight flag cleared above always
            // reaches the views.
            renderQueueCard()
            renderOverview()
        }
    }

    /**
     * All button texts, enabled states and visibility come from one state object built from the
     * overview, the session, both flags and the typed level.
     */
    private fun renderQueueCard() {
        val state = buildRedStarQueueCardState(
            rsOverview,
            activity.hasSession,
            rsLoading,
            rsActionInFlight,
            levelField.text.toString(),
        )
        queueOverviewValue.text = state.overviewText
        queueWaitingValue.text = state.waitingText
        notificationsButton.text = state.notificationsButtonText
        notificationsButton.isEnabled = state.notificationsButtonEnabled
        requestButton.isEnabled = state.requestButtonEnabled
        cancelButton.visibility = visibleIf(state.cancelButtonVisible)
        cancelButton.isEnabled = state.cancelButtonEnabled
        // When the state suggests a level, it replaces what is in the field.
        state.suggestedLevel?.let(levelField::setText)

        // The recent-request rows are rebuilt from scratch on each render, one inflated row per
        // request; with no overview the list stays empty.
        recentRequestsList.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        rsOverview?.recentRequests.orEmpty().forEach { request ->
            val item = inflater.inflate(R.layout.item_red_star_request, recentRequestsList, false)
            item.findViewById<TextView>(R.id.redStarRequestPlayerName).text = request.displayName
            item.findViewById<TextView>(R.id.redStarRequestPlayerRole).text = activity.getString(
                R.string.red_star_request_role_format,
                request.redStarLevel,
                formatChatEnumLabel(request.status),
            )
            item.findViewById<TextView>(R.id.redStarRequestTime).text = formatChatTimestamp(request.createdAt)
            item.findViewById<TextView>(R.id.redStarRequestDetails).apply {
                // A blank note counts as no note, which hides the details line instead of showing
                // an empty format.
                val note = request.note?.takeIf { it.isNotBlank() }
                text = note?.let { activity.getString(R.string.red_star_request_details_format, it) }
                visibility = visibleIf(note != null)
            }
            recentRequestsList.addView(item)
        }
    }

    fun renderOverview() {
        val bootstrap = activity.bootstrap
        if (bootstrap == null) {
            // Without a bootstrap only the inbox line shows text; the two counters are hidden just
            // below.
            inboxValue.setText(R.string.inbox_missing)
        } else {
            inboxValue.text = activity.getString(
                R.string.overview_inbox_format,
                bootstrap.viewerDisplayName,
                bootstrap.channels.size,
            )
            unreadCountValue.text = activity.getString(
                R.string.overview_unread,
                bootstrap.totalUnreadCount,
                bootstrap.mentionUnreadCount,
            )
            urgentCountValue.text = activity.getString(
                R.string.overview_urgent,
                bootstrap.awaitingAckCount,
                bootstrap.escalationDueCount,
            )
        }
        unreadCountValue.visibility = visibleIf(bootstrap != null)
        urgentCountValue.visibility = visibleIf(bootstrap != null)
        // Written by PushActionReceiver when a notification's action is used.
        lastActionValue.text = activity.prefs.lastAction.ifBlank { activity.getString(R.string.no_actions_yet) }
        // The season, slots and leaderboard are redrawn with the counters, so any state change
        // refreshes the whole panel.
        renderSeason()
        renderOperationSlots()
        renderLeaderboard()
    }

    /** The same rule as the RS EVENT notification: a live season counts down to its end, a scheduled one to its start. */
    private fun renderSeason() {
        val overview = rsOverview
        // Prefers the queue overview's season title, then the bootstrap's, then an empty string.
        seasonTitleValue.text = overview?.seasonTitle ?: activity.bootstrap?.seasonTitle.orEmpty()
        val now = System.currentTimeMillis()
        // A live season with endsAt 90 s ahead gives formatSeasonCountdown(90_000); once endsAt
        // has passed, the value is clamped to 0. An unparsable timestamp or any other status gives
        // null, which hides the countdown.
        val countdown = when (overview?.seasonStatus) {
            "live" -> RsEventShadeNotification.parseEpochMs(overview.endsAt)?.let { formatSeasonCountdown((it - now).coerceAtLeast(0L)) }
            "scheduled" -> RsEventShadeNotification.parseEpochMs(overview.startsAt)?.let { formatSeasonLeadTime(it - now) }
            else -> null
        }
        // Statuses without a fixed text are shown as the raw status string.
        seasonStatusValue.text = when (overview?.seasonStatus) {
            null -> "Сезон ещё не загружен"
            "live" -> "До конца сезона"
            "scheduled" -> "До старта сезона"
            "closed" -> "Сезон закрыт"
            else -> overview.seasonStatus
        }
        countdownView.text = countdown
        countdownView.visibility = visibleIf(countdown != null)
    }

    /** One view per position; the stored list fills them from the top, an empty one adds a slot. */
    private fun renderOperationSlots() {
        // The stored list is read fresh each time, so changes saved by pickSlotContent appear on
        // the next render.
        val slots = activity.prefs.getOperationSlots()
        // One presentation state is built per render and shared by every slot body.
        val state = OperationSlotPresentationState(
            bootstrap = activity.bootstrap,
            rsEventLeaderboard = leaderboard,
            rsQueueOverview = rsOverview,
            sessionActive = activity.hasSession,
            notificationsGranted = NotificationManagerCompat.from(activity).areNotificationsEnabled(),
            vpnProfileAssigned = activity.prefs.vpnConfigText.isNotBlank(),
        )
        slotsContainer.removeAllViews()
        // Positions map to list indices by ordinal. A position past the end of the stored list, or
        // whose value resolves to no content, shows the empty-slot text.
        OperationSlotPosition.entries.forEach { position ->
            val content = slots.getOrNull(position.ordinal)?.let(::resolveOperationSlotContent)
            val slotView = TextView(activity).apply {
                setBackgroundResource(R.drawable.operation_slot_background)
                val padding = resources.getDimensionPixelSize(R.dimen.spacing_m)
                setPadding(padding, padding, padding, padding)
                setTextColor(activity.getColor(R.color.nebula_text_primary))
                text = content?.let { "${it.title}\n${buildOperationSlotBody(it, state)}" } ?: "Пустой слот: выбери, что здесь показывать"
                // The picker gets the same list the slots were drawn from, so its edit starts from
                // what is on screen.
                setOnClickListener { view -> pickSlotContent(view, position, slots) }
            }
            slotsContainer.addView(
                slotView,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = activity.resources.getDimensionPixelSize(R.dimen.spacing_s)
                },
            )
        }
    }

    private fun pickSlotContent(anchor: View, position: OperationSlotPosition, slots: List<String>) {
        val popup = PopupMenu(activity, anchor)
        // Menu items follow the enum order, and each carries the content's menuId, which maps the
        // click back to the content below.
        OperationSlotContent.entries.forEachIndexed { order, content ->
            popup.menu.add(Menu.NONE, content.menuId, order, content.title)
        }
        popup.setOnMenuItemClickListener { item ->
            val content = OperationSlotContent.entries.firstOrNull { it.menuId == item.itemId } ?: return@setOnMenuItemClickListener false
            // The stored list holds no blanks, so an empty slot above the picked one keeps its place
            // with a value that names no content.
            val next = slots.toMutableList()
            // Pads the list up to the picked position; for stored ["a"] and ordinal 2, the result
            // is ["a", EMPTY_SLOT, the picked value].
            while (next.size <= position.ordinal) next.add(EMPTY_SLOT)
            next[position.ordinal] = content.storageValue
            activity.prefs.setOperationSlots(next)
            // Redraws the slots at once from the saved list, without a full overview render.
            renderOperationSlots()
            true
        }
        popup.show()
    }

    private fun renderLeaderboard() {
        val board = leaderboard
        // The card is hidden without a session but is still filled from whatever leaderboard is
        // cached.
        leaderboardCard.visibility = visibleIf(activity.hasSession)
        // The season title is appended only when it is non-blank, so an unloaded board shows the
        // rating title alone.
        leaderboardTitle.text = listOfNotNull(
            OperationSlotContent.RED_STAR_RATING.title,
            board?.seasonTitle?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        leaderboardMeta.text = board?.let {
            "Пилотов: ${it.totalParticipants} · боёв: ${it.totalResults} · очков: ${it.totalScoreDelta}"
        }.orEmpty()
        leaderboardList.removeAllViews()
        board?.entries.orEmpty().forEach { entry ->
            leaderboardList.addView(
                TextView(activity).apply {
                    setTextColor(activity.getColor(R.color.nebula_text_primary))
                    text = buildString {
                        // The highest level is appended only when the entry has one.
                        append("${entry.rank}. ${entry.displayName} — +${entry.totalScoreDelta}, боёв: ${entry.totalResults}")
                        entry.highestRedStarLevel?.let { append(", КЗ $it") }
                    }
                },
            )
        }
        leaderboardEmpty.text = board?.notes?.takeIf { it.isNotBlank() } ?: "Результатов RS EVENT пока нет."
        // The empty text shows only for a loaded board with no entries; before the first load it
        // stays hidden.
        leaderboardEmpty.visibility = visibleIf(board != null && board.entries.isEmpty())
    }

    private companion object {
        /** Stored for an empty slot above a picked one: resolveOperationSlotContent finds no content for it. */
        const val EMPTY_SLOT = "empty"
    }
}
