/*
 * Binds the command dock's views once at construction, wires their listeners in init, and redraws
 * the dock from MainActivity's state each time render is called. Each officer action reads the
 * form fields, hands them to a derive…Plan function, then either shows the plan's error or calls
 * ApiClient or writes the chat composer. The roster, broadcast and battle callbacks clear their
 * busy flag before the session check and end with refreshControls, so the public flags and …Filled
 * getters are current when the activity reads them. Between calls this class keeps the roster, the
 * selected pilot ids, the picker state and the two open-state flags.
 */
package com.fenriza.notify

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.fenriza.notify.command.BattleResultSubmitPlan
import com.fenriza.notify.command.CommandComposerPlan
import com.fenriza.notify.command.SignalBroadcastPlan
import com.fenriza.notify.command.WhiteStarTaskPublishPlan
import com.fenriza.notify.command.buildRollCallSignalPrefill
import com.fenriza.notify.command.deriveBattleResultSubmitPlan
import com.fenriza.notify.command.derivePersonalPingPlan
import com.fenriza.notify.command.deriveSignalBroadcastPlan
import com.fenriza.notify.command.deriveWhiteStarStatusPlan
import com.fenriza.notify.command.deriveWhiteStarTaskPublishPlan
import com.fenriza.notify.command.deriveWhiteStarTimingPlan
import com.fenriza.notify.command.resolveSignalChannelId
import com.fenriza.notify.command.resolveWhiteStarChannelId
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ChatBroadcastResult
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.PilotDirectoryEntry
import com.fenriza.notify.data.WhiteStarBattlefieldNode
import com.fenriza.notify.data.formatChatEnumLabel
import com.fenriza.notify.data.formatChatTimestamp
import com.fenriza.notify.data.resolveChannelDisplayTitle
import com.fenriza.notify.recipient.buildRecipientPlaceholderRow
import com.fenriza.notify.recipient.buildRecipientRow
import com.fenriza.notify.recipient.deriveRecipientSelectorViewState
import com.fenriza.notify.recipient.sortedRecipientEntries
import java.time.Duration
import java.time.Instant
import kotlin.jvm.internal.Ref

/**
 * The command dock above the chat and its officer tools: the launch button (or, for a pilot, the
 * officer-only overlay), the recipient picker over the pilots' roster, signals with the roll-call
 * and ping prefills, the battle result, command orders (reached from the channel menu) and, on the
 * БЗ shortcut, the White Star tasks and battlefield map. Whether the dock is open is
 * MainActivity.toolsExpanded; prefills go into the chat screen's composer.
 */
internal class MainActivityCommandScreen(
    private val activity: MainActivity,
    private val chatScreen: MainActivityChatScreen,
) {
    /**
     * All views are looked up once, here, so the activity's layout must already contain these ids
     * when this class is built.
     */
    private val launchButton: View = activity.findViewById(R.id.commandLaunchButton)
    private val nodeButton: Button = activity.findViewById(R.id.commandNodeButton)
    private val toolsPanel: View = activity.findViewById(R.id.toolsPanel)
    private val generalOpsPanel: View = activity.findViewById(R.id.generalOpsPanel)
    private val whiteStarOpsPanel: View = activity.findViewById(R.id.whiteStarOpsPanel)
    private val whiteStarOpsTitle: TextView = activity.findViewById(R.id.whiteStarOpsTitle)
    private val officerOverlay: View = activity.findViewById(R.id.officerOnlyOverlay)
    private val recipientSelected: LinearLayout = activity.findViewById(R.id.recipientSelectedContainer)
    private val recipientExpandButton: View = activity.findViewById(R.id.recipientExpandButton)
    private val recipientPickerScroll: View = activity.findViewById(R.id.recipientPickerScroll)
    private val recipientPickerList: LinearLayout = activity.findViewById(R.id.recipientPickerList)
    private val recipientConfirmButton: View = activity.findViewById(R.id.recipientConfirmButton)
    private val signalTitleField: EditText = activity.findViewById(R.id.signalTitleField)
    private val signalBodyField: EditText = activity.findViewById(R.id.signalBodyField)
    private val battleTotalField: EditText = activity.findViewById(R.id.battleTotalScoreField)
    private val battleBattlesField: EditText = activity.findViewById(R.id.battleBattlesField)
    private val battleDeltaField: EditText = activity.findViewById(R.id.battleDeltaField)
    private val whiteStarTaskField: EditText = activity.findViewById(R.id.whiteStarTaskField)
    private val whiteStarPilotField: EditText = activity.findViewById(R.id.whiteStarPilotField)
    private val whiteStarDirectiveField: EditText = activity.findViewById(R.id.whiteStarDirectiveField)
    private val whiteStarEtaField: EditText = activity.findViewById(R.id.whiteStarEtaField)
    private val battlefieldCard: View = activity.findViewById(R.id.whiteStarBattlefieldCard)
    private val battlefieldTitle: TextView = activity.findViewById(R.id.whiteStarBattlefieldTitle)
    private val battlefieldStatus: TextView = activity.findViewById(R.id.whiteStarBattlefieldStatus)
    private val battlefieldMeta: TextView = activity.findViewById(R.id.whiteStarBattlefieldMeta)
    private val battlefieldLegend: TextView = activity.findViewById(R.id.whiteStarBattlefieldLegend)
    private val battlefieldView: WhiteStarBattlefieldView = activity.findViewById(R.id.whiteStarBattlefieldView)
    private val selectedNodeTitle: TextView = activity.findViewById(R.id.whiteStarBattlefieldSelectedTitle)
    private val selectedNodeMeta: TextView = activity.findViewById(R.id.whiteStarBattlefieldSelectedMeta)
    private val selectedNodeBody: TextView = activity.findViewById(R.id.whiteStarBattlefieldSelectedBody)

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel a hide that is already
     * posted.
     */
    private val hideOfficerOverlay = Runnable { officerOverlay.visibility = View.GONE }

    /**
     * True from the broadcast request until its answer; readable from outside but set only in
     * broadcast.
     */
    var signalSending = false
        private set
    /**
     * True while the manual score import runs; set and cleared only in submitBattleResult.
     */
    var battleSubmitting = false
        private set
    /**
     * Replaced only by a successful load; a failed load keeps the previous roster.
     */
    private var pilotDirectory: List<PilotDirectoryEntry> = emptyList()
    private var pilotDirectoryLoading = false
    /**
     * Insertion-ordered ids of the chosen pilots, changed only by togglePilot; a roster reload
     * leaves it as it was.
     */
    private val selectedPilotIds = linkedSetOf<String>()
    /**
     * Whether the picker list is open; expandRecipients sets it from the summary row, the expand
     * button and the confirm button.
     */
    private var recipientsExpanded = false

    /** What the last render showed, so that opening the dock (or its White Star side) loads once. */
    private var toolsShown = false
    private var whiteStarShown = false

    /**
     * These check only for non-empty text, so a field holding just spaces counts as filled.
     */
    val signalTitleFilled: Boolean get() = signalTitleField.text.isNotEmpty()
    val signalBodyFilled: Boolean get() = signalBodyField.text.isNotEmpty()
    val battleTotalScoreFilled: Boolean get() = battleTotalField.text.isNotEmpty()
    val battleBattlesFilled: Boolean get() = battleBattlesField.text.isNotEmpty()
    val selectedPilotCount: Int get() = selectedPilotIds.size
    val whiteStarTaskFilled: Boolean get() = whiteStarTaskField.text.isNotEmpty()
    val whiteStarPilotFilled: Boolean get() = whiteStarPilotField.text.isNotEmpty()
    val whiteStarDirectiveFilled: Boolean get() = whiteStarDirectiveField.text.isNotEmpty()
    val whiteStarEtaFilled: Boolean get() = whiteStarEtaField.text.isNotEmpty()
    /**
     * Resolved again on each read from the bootstrap channels, the saved channel and the active
     * shortcut.
     */
    val whiteStarChannelResolved: Boolean get() = whiteStarChannelId() != null

    private val isWhiteStarShortcut: Boolean get() = activity.activeShortcut == ChatShortcut.WHITE_STAR

    init {
        launchButton.setOnClickListener { launch() }
        // Unlike the launch button, this toggles the dock directly, with no access check and no
        // panel switch.
        nodeButton.setOnClickListener {
            activity.toolsExpanded = !activity.toolsExpanded
            activity.refreshControls()
        }
        activity.findViewById<View>(R.id.recipientSelectorSummaryRow).setOnClickListener { expandRecipients(true) }
        recipientExpandButton.setOnClickListener { expandRecipients(true) }
        recipientConfirmButton.setOnClickListener { expandRecipients(false) }
        activity.findViewById<View>(R.id.prefillRollCallButton).setOnClickListener { prefillRollCall() }
        activity.findViewById<View>(R.id.prefillPingButton).setOnClickListener { prefillPing() }
        activity.findViewById<View>(R.id.sendBroadcastButton).setOnClickListener { sendSignal() }
        activity.findViewById<View>(R.id.submitBattleResultButton).setOnClickListener { submitBattleResult() }
        activity.findViewById<View>(R.id.whiteStarPublishTaskButton).setOnClickListener { publishWhiteStarTask() }
        activity.findViewById<View>(R.id.whiteStarPrefillTimerButton).setOnClickListener { prefillWhiteStarTiming() }
        activity.findViewById<View>(R.id.whiteStarPrefillStatusButton).setOnClickListener { prefillWhiteStarStatus() }
        // Each ETA button writes its minute count into the ETA field, replacing what was there;
        // the field's text watcher then refreshes the controls.
        mapOf(
            R.id.whiteStarEta5Button to "5",
            R.id.whiteStarEta15Button to "15",
            R.id.whiteStarEta30Button to "30",
            R.id.whiteStarEta60Button to "60",
        ).forEach { (id, minutes) -> activity.findViewById<View>(id).setOnClickListener { whiteStarEtaField.setText(minutes) } }
        // Any edit re-runs refreshControls, so buttons that depend on these fields follow every
        // keystroke.
        listOf(
            signalTitleField, signalBodyField, battleTotalField, battleBattlesField, whiteStarTaskField,
            whiteStarPilotField, whiteStarDirectiveField, whiteStarEtaField,
        ).forEach { field -> field.doAfterTextChanged { activity.refreshControls() } }
        // Set before any setBattlefield, which reports its first selection at once.
        battlefieldView.onNodeSelected = ::showNode
        // Draws the empty-selection placeholder before any roster has loaded; the loading flag is
        // still false, so it shows the everyone-in-channel hint.
        renderRecipients()
    }

    /**
     * Shows the dock as toolsExpanded and the active shortcut say (MainActivity.refreshControls
     * calls it after every change). Each opening reloads the roster and, on БЗ, the battlefield.
     */
    fun render() {
        // Dock visibility and the node button depend only on toolsExpanded.
        val dock = buildCommandDockState(activity.toolsExpanded)
        toolsPanel.visibility = visibleIf(dock.toolsVisible)
        nodeButton.visibility = visibleIf(dock.commandNodeVisible)
        nodeButton.text = dock.commandNodeText
        updateRailButtonState(launchButton, dock.commandLaunchSelected)
        // White Star mode is on only while the active shortcut is the БЗ one.
        val mode = buildToolsModeState(activity.activePanel, activity.activeShortcut, whiteStarModeEnabled = isWhiteStarShortcut)
        generalOpsPanel.visibility = visibleIf(mode.generalOpsVisible)
        whiteStarOpsPanel.visibility = visibleIf(mode.whiteStarOpsVisible)
        whiteStarOpsTitle.text = mode.whiteStarTitle
        // Edge detection against the last render: when the dock goes from closed to open, opened
        // is true once. Later renders while it stays open give false, and closing resets
        // toolsShown, so the next opening loads again.
        val opened = dock.toolsVisible && !toolsShown
        // Switching to БЗ while the dock is already open loads the overview without reloading the
        // roster.
        val whiteStarOpened = dock.toolsVisible && mode.whiteStarOpsVisible && !whiteStarShown
        toolsShown = dock.toolsVisible
        whiteStarShown = dock.toolsVisible && mode.whiteStarOpsVisible
        if (opened) loadPilotDirectory()
        if (whiteStarOpened) loadWhiteStarOverview()
    }

    private fun launch() {
        // The plan depends on officer access and the current panel; ShowOfficerOverlay is the one
        // case that does not toggle the dock.
        when (val plan = deriveCommandLaunchPlan(activity.hasOfficerCommandAccess, activity.activePanel)) {
            CommandLaunchPlan.ShowOfficerOverlay -> showOfficerOverlay()
            is CommandLaunchPlan.ToggleTools -> {
                activity.toolsExpanded = !activity.toolsExpanded
                // When the plan asks for the chat panel, showPanel is called instead of calling
                // refreshControls directly.
                if (plan.shouldSwitchToChat) activity.showPanel(MainPanel.CHAT) else activity.refreshControls()
            }
        }
    }

    /** Slides the overlay in from the state's start values, then hides it after its delay. */
    private fun showOfficerOverlay() {
        val state = buildOfficerOverlayState(activity.resources.getDimensionPixelSize(R.dimen.spacing_l))
        // Cancelling the pending hide first means a repeat tap restarts the full delay instead of
        // hiding early.
        officerOverlay.removeCallbacks(hideOfficerOverlay)
        officerOverlay.alpha = state.alpha
        officerOverlay.translationY = state.translationY
        officerOverlay.visibility = visibleIf(state.visible)
        // The animation always ends fully opaque at rest position, whatever start values the state
        // gave.
        officerOverlay.animate().alpha(1f).translationY(0f).setDuration(state.durationMs).start()
        officerOverlay.postDelayed(hideOfficerOverlay, state.hideDelayMs)
    }

    private fun loadPilotDirectory() {
        // The flag is set and drawn before the request, so the placeholder shows the loading hint.
        pilotDirectoryLoading = true
        renderRecipients()
        ApiClient.loadPilotDirectoryAsync(activity) { result ->
            pilotDirectoryLoading = false
            // The loading flag is cleared before this check, so it is false even when a lost
            // session stops the callback here.
            if (activity.recoverIfSessionLost(result)) return@loadPilotDirectoryAsync
            // On failure the old roster stays and an error shows, with empty text when the result
            // carries no message.
            result.data?.let { pilotDirectory = it } ?: activity.showError(result.errorMessage.orEmpty())
            renderRecipients()
            activity.refreshControls()
        }
    }

    /**
     * Bundles roster, selection, loading and expansion into the one view state that rendering and
     * the send actions read.
     */
    private fun recipientState() =
        deriveRecipientSelectorViewState(pilotDirectory, selectedPilotIds, pilotDirectoryLoading, recipientsExpanded)

    private fun expandRecipients(expanded: Boolean) {
        recipientsExpanded = expanded
        renderRecipients()
    }

    private fun togglePilot(participantId: String) {
        // remove returns false when the id was absent, and only then is it added, so each call
        // flips membership: an absent id p becomes selected, and a second tap on p drops it.
        if (!selectedPilotIds.remove(participantId)) selectedPilotIds.add(participantId)
        renderRecipients()
        // refreshControls follows because selectedPilotCount has changed.
        activity.refreshControls()
    }

    /**
     * Both containers are emptied and refilled on every call, so this can run after any state
     * change.
     */
    private fun renderRecipients() {
        val state = recipientState()
        recipientSelected.removeAllViews()
        // Selected rows are compact and checked; tapping one deselects that pilot through
        // togglePilot.
        state.selectedEntries.forEach { entry ->
            recipientSelected.addView(buildRecipientRow(activity, entry, checked = true, compact = true) { togglePilot(entry.participantId) })
        }
        // With nothing selected, a placeholder fills the row: the loading hint while the roster
        // loads, otherwise the everyone-in-channel hint.
        if (state.selectedEntries.isEmpty()) {
            val hint = if (pilotDirectoryLoading) "Загружаю состав…" else "Всем в канале. Нажми, чтобы выбрать пилотов."
            recipientSelected.addView(buildRecipientPlaceholderRow(activity, hint))
        }
        recipientPickerList.removeAllViews()
        if (state.showPicker) {
            // Picker rows follow sortedRecipientEntries, and each row's checked state comes from
            // the current selection.
            sortedRecipientEntries(pilotDirectory, selectedPilotIds).forEach { entry ->
                val checked = entry.participantId in selectedPilotIds
                recipientPickerList.addView(buildRecipientRow(activity, entry, checked, compact = false) { togglePilot(entry.participantId) })
            }
        }
        // Picker, confirm and expand visibility all come from the same derived state.
        recipientPickerScroll.visibility = visibleIf(state.showPicker)
        recipientConfirmButton.visibility = visibleIf(state.showConfirmButton)
        recipientExpandButton.visibility = visibleIf(state.showExpandButton)
    }

    private fun prefillRollCall() {
        // Fills the signal fields, not the chat composer; their text watchers then refresh the
        // controls.
        val draft = buildRollCallSignalPrefill()
        signalTitleField.setText(draft.title)
        signalBodyField.setText(draft.body)
    }

    private fun prefillPing() {
        // The plan reads the selected pilots and the composer's current text; the error text
        // passed in is the one for an empty selection.
        applyComposerPlan(
            derivePersonalPingPlan(
                recipients = recipientState().selectedEntries,
                currentBody = chatScreen.composerText,
                emptyRecipientsError = "Сначала выбери пилотов для пинга.",
                noticeMessage = activity.getString(R.string.command_personal_ping),
            ),
        )
    }

    private fun applyComposerPlan(plan: CommandComposerPlan) {
        // Blocked shows its error and leaves the composer untouched; Prefill replaces the composer
        // text and shows its notice.
        when (plan) {
            is CommandComposerPlan.Blocked -> activity.showError(plan.errorMessage)
            is CommandComposerPlan.Prefill -> {
                chatScreen.composerText = plan.message
                activity.showNotice(plan.noticeMessage)
            }
        }
    }

    private fun sendSignal() {
        // A blank saved channel id is passed as null rather than as an empty id.
        val plan = deriveSignalBroadcastPlan(
            channelId = resolveSignalChannelId(
                activity.bootstrap?.channels.orEmpty(),
                activity.prefs.selectedChannelId.ifBlank { null },
                activity.activeShortcut,
            ),
            title = signalTitleField.text.toString(),
            body = signalBodyField.text.toString(),
            recipients = recipientState().selectedEntries,
            missingChannelError = "Не найден канал для сигнала.",
            missingContentError = "Заполни заголовок и текст сигнала.",
        )
        // The fields are cleared only after a successful broadcast; a blocked plan or a failed
        // request leaves them for another try.
        when (plan) {
            is SignalBroadcastPlan.Blocked -> activity.showError(plan.errorMessage)
            is SignalBroadcastPlan.Send -> broadcast(plan.channelId, plan.title, plan.payloadBody) { result ->
                signalTitleField.text.clear()
                signalBodyField.text.clear()
                activity.showNotice("Сигнал «${result.title}» отправлен в «${result.channelTitle}», получателей: ${result.deliveryTargets}.")
            }
        }
    }

    /** Signals and White Star tasks are both broadcasts, so they share signalSending. */
    private fun broadcast(channelId: String, title: String, body: String, onSent: (ChatBroadcastResult) -> Unit) {
        // Raised and shown before the request; the callback lowers it before the session check and
        // refreshes the controls on every path.
        signalSending = true
        activity.refreshControls()
        ApiClient.createBroadcastAsync(activity, channelId, title, body) { result ->
            signalSending = false
            if (!activity.recoverIfSessionLost(result)) {
                // onSent runs only when the request returned data; otherwise the error message, or
                // empty text, is shown.
                result.data?.let(onSent) ?: activity.showError(result.errorMessage.orEmpty())
            }
            activity.refreshControls()
        }
    }

    private fun submitBattleResult() {
        // The three text inputs are parsed inside the plan; the blocked text asks for whole
        // numbers for the score and the number of battles.
        val plan = deriveBattleResultSubmitPlan(
            totalScoreInput = battleTotalField.text.toString(),
            battlesPlayedInput = battleBattlesField.text.toString(),
            deltaScoreInput = battleDeltaField.text.toString(),
            missingFieldsError = "Укажи очки и число боёв целыми числами.",
        )
        when (plan) {
            is BattleResultSubmitPlan.Blocked -> activity.showError(plan.errorMessage)
            is BattleResultSubmitPlan.Submit -> {
                // Set and refreshed before the request, so the controls reflect the submission in
                // flight.
                battleSubmitting = true
                activity.refreshControls()
                ApiClient.importManualScoreAsync(activity, plan.totalScore, plan.battlesPlayed, plan.deltaScore) { result ->
                    battleSubmitting = false
                    if (!activity.recoverIfSessionLost(result)) {
                        val imported = result.data
                        if (imported == null) {
                            activity.showError(result.errorMessage.orEmpty())
                        } else {
                            // All three battle fields, the delta included, are cleared only after
                            // a successful import.
                            listOf(battleTotalField, battleBattlesField, battleDeltaField).forEach { it.text.clear() }
                            activity.showNotice(imported.notes.ifBlank { "Результат боя занесён." })
                        }
                    }
                    activity.refreshControls()
                }
            }
        }
    }

    /**
     * Takes the same inputs as the signal channel but resolves them through the White Star rule.
     */
    private fun whiteStarChannelId(): String? = resolveWhiteStarChannelId(
        activity.bootstrap?.channels.orEmpty(),
        activity.prefs.selectedChannelId.ifBlank { null },
        activity.activeShortcut,
    )

    private fun publishWhiteStarTask() {
        // The plan gets the shortcut state, the resolved channel and all four fields, plus one
        // error text each for a wrong shortcut, a missing channel and missing fields.
        val plan = deriveWhiteStarTaskPublishPlan(
            isWhiteStarShortcut = isWhiteStarShortcut,
            channelId = whiteStarChannelId(),
            shortcut = activity.activeShortcut,
            task = whiteStarTaskField.text.toString(),
            pilot = whiteStarPilotField.text.toString(),
            eta = whiteStarEtaField.text.toString(),
            directive = whiteStarDirectiveField.text.toString(),
            shortcutError = WHITE_STAR_SHORTCUT_ERROR,
            missingChannelError = "Не найден канал БЗ.",
            missingFieldsError = "Заполни задачу, исполнителя и приказ.",
            successNoticeMessage = activity.getString(R.string.command_white_star_task),
        )
        // On success the notice comes from the plan rather than from the broadcast result.
        when (plan) {
            is WhiteStarTaskPublishPlan.Blocked -> activity.showError(plan.errorMessage)
            // The fields stay filled: the timing and status prefills use them next.
            is WhiteStarTaskPublishPlan.Publish ->
                broadcast(plan.channelId, plan.draft.title, plan.draft.body) { activity.showNotice(plan.noticeMessage) }
        }
    }

    private fun prefillWhiteStarTiming() {
        // Both White Star prefills write into the chat composer through applyComposerPlan rather
        // than sending anything.
        applyComposerPlan(
            deriveWhiteStarTimingPlan(
                isWhiteStarShortcut = isWhiteStarShortcut,
                shortcut = activity.activeShortcut,
                pilot = whiteStarPilotField.text.toString(),
                eta = whiteStarEtaField.text.toString(),
                task = whiteStarTaskField.text.toString(),
                shortcutError = WHITE_STAR_SHORTCUT_ERROR,
                missingFieldsError = "Укажи исполнителя и ETA.",
                noticeMessage = "Тайминг подставлен в сообщение.",
            ),
        )
    }

    private fun prefillWhiteStarStatus() {
        // Unlike the timing plan, no missing-fields text is passed here, only the shortcut error.
        applyComposerPlan(
            deriveWhiteStarStatusPlan(
                isWhiteStarShortcut = isWhiteStarShortcut,
                shortcut = activity.activeShortcut,
                pilot = whiteStarPilotField.text.toString(),
                task = whiteStarTaskField.text.toString(),
                eta = whiteStarEtaField.text.toString(),
                shortcutError = WHITE_STAR_SHORTCUT_ERROR,
                noticeMessage = "Запрос статуса подставлен в сообщение.",
            ),
        )
    }

    private fun loadWhiteStarOverview() {
        // There is no loading flag: each call replaces the card's content when its answer arrives.
        ApiClient.loadWhiteStarOverviewAsync(activity) { result ->
            if (activity.recoverIfSessionLost(result)) return@loadWhiteStarOverviewAsync
            // A failed load (no operation now) leaves no earlier operation on the card.
            val battlefield = result.data?.battlefield
            battlefieldCard.visibility = visibleIf(battlefield != null)
            // On failure the error is shown and the texts keep their previous values while the
            // card stays hidden.
            val overview = result.data ?: return@loadWhiteStarOverviewAsync activity.showError(result.errorMessage.orEmpty())
            battlefieldTitle.text = overview.operation.title
            battlefieldStatus.text = formatChatEnumLabel(overview.operation.status)
            battlefieldMeta.text = buildWhiteStarOverviewMeta(overview)
            // The fixed colour legend comes first; the battlefield's server notes follow on a new
            // line only when present.
            battlefieldLegend.text = listOfNotNull(BATTLEFIELD_LEGEND, battlefield?.notes).joinToString("\n")
            // A null battlefield is passed on as is when the overview has none.
            battlefieldView.setBattlefield(battlefield)
        }
    }

    private fun showNode(node: WhiteStarBattlefieldNode?) {
        // A null node clears all three lines, so a deselection empties the details.
        selectedNodeTitle.text = node?.let(::resolveWhiteStarNodeTitle).orEmpty()
        selectedNodeMeta.text = node?.let(::resolveWhiteStarNodeMeta).orEmpty()
        selectedNodeBody.text = node?.let(::resolveWhiteStarNodeBody).orEmpty()
    }

    /**
     * The channel menu's order item: a quick order for [channel] at a time from now, above the
     * list of orders, whose pending ones can be sent at once or cancelled.
     */
    fun openOrders(channel: ChatChannel) {
        val titleField = EditText(activity).apply { hint = "Заголовок приказа" }
        val bodyField = EditText(activity).apply { hint = "Текст приказа" }
        // Digits-only input, with 30 minutes as the default delay.
        val delayField = EditText(activity).apply {
            hint = "Через сколько минут"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("30")
        }
        val createButton = Button(activity).apply { text = "Поставить приказ" }
        val summary = TextView(activity).apply { setTextColor(activity.getColor(R.color.nebula_text_secondary)) }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val padding = activity.resources.getDimensionPixelSize(R.dimen.spacing_l)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            listOf(titleField, bodyField, delayField, createButton, summary, list).forEach { addView(it) }
        }
        // The reload is created empty and assigned below, so the list callback and the create
        // button can both hold it before it has a body; it is filled in before its first call.
        val reload = Ref.ObjectRef<() -> Unit>()
        // Receives the same Ref that the create button uses.
        val showOrders = CommandOrdersListCallback(list, summary, activity, reload)
        reload.element = {
            ApiClient.getCommandOrdersAsync(activity) { result ->
                if (!activity.recoverIfSessionLost(result)) {
                    // Only successful data reaches the list; a failure shows the error and keeps
                    // the list as it was.
                    result.data?.let(showOrders) ?: activity.showError(result.errorMessage.orEmpty())
                }
            }
        }
        createButton.setOnClickListener {
            // An empty or non-numeric delay becomes 0, which schedules the order for now; 45 gives
            // now plus 45 minutes, sent as an ISO-8601 UTC instant.
            val minutes = delayField.text.toString().toLongOrNull() ?: 0L
            // Disabled for the request and re-enabled first thing in the callback, whatever the
            // outcome.
            createButton.isEnabled = false
            ApiClient.createCommandOrderAsync(
                context = activity,
                title = titleField.text.toString(),
                body = bodyField.text.toString(),
                target = "channel",
                scheduledFor = Instant.now().plus(Duration.ofMinutes(minutes)).toString(),
                targetChannelId = channel.id,
                targetChannelTitle = resolveChannelDisplayTitle(channel),
            ) { result ->
                createButton.isEnabled = true
                if (activity.recoverIfSessionLost(result)) return@createCommandOrderAsync
                // On failure the fields keep their text for another try.
                val order = result.data ?: return@createCommandOrderAsync activity.showError(result.errorMessage.orEmpty())
                titleField.text.clear()
                bodyField.text.clear()
                activity.showNotice("Приказ «${order.title}» поставлен на ${formatChatTimestamp(order.scheduledFor)}.")
                // A created order is followed by a fresh load of the list.
                reload.element()
            }
        }
        // The dialog offers only a close button; creating orders and acting on the list go through
        // the views inside it.
        AlertDialog.Builder(activity)
            .setTitle("${activity.getString(R.string.command_quick_order)}: ${resolveChannelDisplayTitle(channel)}")
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton(R.string.common_close, null)
            .show()
        // The first load starts after the dialog is shown, so the dialog opens with the summary
        // still empty.
        reload.element()
    }

    private companion object {
        /**
         * Shared by the task, timing and status plans.
         */
        const val WHITE_STAR_SHORTCUT_ERROR = "Задачи БЗ ставятся во вкладке БЗ."
        const val BATTLEFIELD_LEGEND = "Голубой — наша сторона, оранжевый — противник, золотой — планеты, фиолетовый — астероиды."
    }
}
