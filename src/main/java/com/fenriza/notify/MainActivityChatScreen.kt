/*
 * Drives the chat panel from MainActivity's bootstrap and prefs. onBootstrapLoaded,
 * openDirectChannel, activateShortcut and the ЛС picker all lead to openChannel, which saves the
 * channel id in prefs and starts loadTimeline. loadTimeline shows the cached timeline at once, and
 * the hub's answer then goes through applyTimeline into showTimeline. Reactions, queue slots and
 * queue extensions answer with a single message, which replaceMessage swaps in; sends, deletes and
 * new queue cards reload the whole timeline instead. render redraws every panel view from
 * replyTarget, attachment, the adapter and the bootstrap, so it must run after each of them
 * changes. Each async callback first passes its result to recoverIfSessionLost and stops when that
 * returns true.
 */
package com.fenriza.notify

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.fenriza.notify.chat.ChatChannelAdapter
import com.fenriza.notify.chat.ChatMessageAdapter
import com.fenriza.notify.chat.findPersonalChannels
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import com.fenriza.notify.data.AppPlayerDirectory
import com.fenriza.notify.data.ChatAttachment
import com.fenriza.notify.data.ChatCacheStore
import com.fenriza.notify.data.ChatChannel
import com.fenriza.notify.data.ChatChannelSubscriptionResult
import com.fenriza.notify.data.ChatTimeline
import com.fenriza.notify.data.ChatTimelineMessage
import com.fenriza.notify.data.formatChatEnumLabel
import com.fenriza.notify.data.resolveChannelDisplayTitle
import com.fenriza.notify.push.PushContract
import com.fenriza.notify.push.RsEventShadeNotification
import java.time.Instant

/**
 * The chat panel of MainActivity: picks the channel after each bootstrap and from the shortcut
 * tabs, shows its timeline (cached, then loaded), sends text, photos, replies and queue cards,
 * offers the message actions and the channel menu, and suggests mentions. The selected channel id
 * lives in prefs and the bootstrap in MainActivity; the rest of the panel's state lives here.
 */
internal class MainActivityChatScreen(private val activity: MainActivity) {
    /**
     * A getter, so it is read through the activity on every use rather than captured once.
     */
    private val prefs get() = activity.prefs

    /** Discord results posted before this were seen before the app started, so none is announced. */
    private val appStartedAt = Instant.now()

    /**
     * Views are looked up once, while this object is built, so the activity's content view must
     * already be set by then.
     */
    private val titleView: TextView = activity.findViewById(R.id.selectedChannelTitle)
    private val metaView: TextView = activity.findViewById(R.id.selectedChannelMeta)
    private val menuButton: View = activity.findViewById(R.id.channelMenuButton)
    private val messagesRecycler: RecyclerView = activity.findViewById(R.id.messagesRecycler)
    private val emptyStateView: TextView = activity.findViewById(R.id.emptyStateView)
    private val composerBar: View = activity.findViewById(R.id.composerBar)
    private val composerField: EditText = activity.findViewById(R.id.composerField)
    private val attachmentButton: View = activity.findViewById(R.id.attachmentButton)
    private val replyPanel: View = activity.findViewById(R.id.replyComposerPanel)
    private val replyAuthor: TextView = activity.findViewById(R.id.replyComposerAuthor)
    private val replyBody: TextView = activity.findViewById(R.id.replyComposerBody)
    private val previewPanel: View = activity.findViewById(R.id.composerAttachmentPreviewPanel)
    private val previewImage: ImageView = activity.findViewById(R.id.composerAttachmentPreviewImage)
    private val previewLabel: TextView = activity.findViewById(R.id.composerAttachmentPreviewLabel)
    private val mentionShell: View = activity.findViewById(R.id.mentionSuggestionsShell)
    private val mentionList: LinearLayout = activity.findViewById(R.id.mentionSuggestionsList)

    /**
     * The adapter's callbacks lead back here. Slot taps, reaction requests and queue extensions
     * reach the hub and come back through replaceMessage. An avatar tap opens the player card only
     * when the author has a participant id.
     */
    private val messageAdapter = ChatMessageAdapter(
        onMessageActionRequested = ::showMessageActions,
        onQueueSlotRequested = ::toggleQueueSlot,
        onReactionRequested = ::toggleReaction,
        onAvatarRequested = { message -> message.authorParticipantId?.let(activity::openPlayerCard) },
    )

    /**
     * True from the start of loadTimeline until the hub answers. While it is true, render keeps
     * the empty-state view hidden for a channel that has no messages yet.
     */
    var timelineLoading = false
        private set
    /**
     * Set and cleared only by markRead; it is public so the activity can read it when refreshing
     * its controls.
     */
    var markingRead = false
        private set
    /**
     * Taken from the last Ready bootstrap plan and passed to the adapter with each submit. Because
     * onBootstrapLoaded checks it before assigning it, a non-null value marks that load as a
     * reload.
     */
    private var viewerId: String? = null
    /**
     * The timeline being shown, or null. loadTimeline compares its channel id with the selected
     * one to decide whether to swap in the cache, and send passes its channel kind to the plan.
     */
    private var timeline: ChatTimeline? = null
    /**
     * The message the next send replies to. It is cleared on switching channels, after a
     * successful send, by the close button, or whenever render's UI state asks for it.
     */
    private var replyTarget: ChatTimelineMessage? = null
    /**
     * A photo the hub has already uploaded and is waiting to be sent; only onActivityResult sets
     * it.
     */
    private var attachment: ChatAttachment? = null
    /**
     * Loaded on the first mention query and then kept. Once it is set, nothing here loads it
     * again.
     */
    private var playerDirectory: AppPlayerDirectory? = null
    /**
     * Stops a second directory request from starting while the user keeps typing during the first
     * one.
     */
    private var playerDirectoryLoading = false
    /**
     * A channel id that openDirectChannel did not find yet. The next onBootstrapLoaded that
     * reaches Ready uses it and clears it.
     */
    private var pendingDirectChannelId: String? = null

    val composerHasText: Boolean get() = composerField.text.isNotEmpty()
    val composerHasAttachment: Boolean get() = attachment != null
    /**
     * Worked out again on every read from the current bootstrap and the saved id; nothing here
     * caches it.
     */
    val selectedChannel: ChatChannel? get() = resolveSelectedBootstrapChannel(activity.bootstrap, prefs.selectedChannelId)

    /** The composer's text; the command tools prefill it. */
    var composerText: String
        get() = composerField.text.toString()
        set(value) {
            // setText fires the TextWatcher below, so the controls and mention suggestions refresh
            // too.
            composerField.setText(value)
            // Puts the cursor after the prefilled text, so typing continues at its end and
            // mentionQuery reads up to that point.
            composerField.setSelection(value.length)
        }

    init {
        messagesRecycler.layoutManager = LinearLayoutManager(activity)
        messagesRecycler.adapter = messageAdapter
        // Refresh reloads the whole bootstrap; onBootstrapLoaded then picks and reopens the
        // channel.
        activity.findViewById<View>(R.id.refreshButton).setOnClickListener { activity.loadBootstrap() }
        activity.findViewById<View>(R.id.markReadButton).setOnClickListener { markRead() }
        activity.findViewById<View>(R.id.sendButton).setOnClickListener { send() }
        menuButton.setOnClickListener { showChannelMenu() }
        attachmentButton.setOnClickListener { showAttachmentMenu() }
        // Closing only drops the target; the render call hides the panel.
        activity.findViewById<View>(R.id.replyComposerCloseButton).setOnClickListener {
            replyTarget = null
            render()
        }
        // Dropping the attachment also changes composerHasAttachment, so the activity's controls
        // are refreshed after the render.
        activity.findViewById<View>(R.id.composerAttachmentPreviewCloseButton).setOnClickListener {
            attachment = null
            render()
            activity.refreshControls()
        }
        composerField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Runs on every edit, including the programmatic ones from composerText and
            // insertMention.
            override fun afterTextChanged(text: Editable?) {
                activity.refreshControls()
                updateMentionSuggestions()
            }
        })
    }

    /** Runs after each bootstrap load, once MainActivity.bootstrap is set. */
    fun onBootstrapLoaded(errorMessage: String?) {
        // This may be null after a failed load; every use below goes through ?. or orEmpty.
        val bootstrap = activity.bootstrap
        val plan = deriveBootstrapLoadPlan(
            bootstrap = bootstrap,
            activeChatShortcut = activity.activeShortcut,
            selectedChannelId = prefs.selectedChannelId,
            hasOfficerCommandAccess = activity.hasOfficerCommandAccess,
            errorMessage = errorMessage.orEmpty(),
            loadFailedMessage = "Не удалось загрузить каналы.",
        )
        when (plan) {
            is BootstrapLoadPlan.Failed -> activity.showError(plan.errorMessage)
            is BootstrapLoadPlan.Ready -> {
                // A reload (the viewer is known from the load before) under ЛС keeps the open
                // personal chat while the bootstrap still holds it; each other shortcut has the one
                // channel it picks.
                val keepOpen = viewerId != null && activity.activeShortcut == ChatShortcut.PERSONAL
                // Worked case: under ЛС, with prefs holding personal channel A, a reload keeps A
                // open while the bootstrap still lists it. On the very first load viewerId is
                // still null, so open is null and the plan's channel is used.
                val open = findPersonalChannels(bootstrap?.channels.orEmpty())
                    .firstOrNull { keepOpen && it.id == prefs.selectedChannelId }
                // Assigned only after keepOpen was computed from the old value; assigning it first
                // would make the first load look like a reload.
                viewerId = plan.viewerParticipantId
                if (plan.shouldCollapseTools) activity.toolsExpanded = false
                // A direct channel asked for before this load wins over the shortcut's pick.
                val direct = bootstrap?.channels?.firstOrNull { it.id == pendingDirectChannelId }
                // Cleared whether or not the channel was found, so an id missing from this
                // bootstrap is not tried again on later loads.
                pendingDirectChannelId = null
                (direct ?: open ?: plan.preferredChannel)?.let(::openChannel) ?: render()
            }
        }
    }

    /** A player card's "write": opens that direct channel, once a reloaded bootstrap holds a new one. */
    fun openDirectChannel(channelId: String) {
        // When the current bootstrap already lists the channel, it opens with no reload.
        val channel = activity.bootstrap?.channels?.firstOrNull { it.id == channelId }
        if (channel != null) return openChannel(channel)
        // Otherwise the id is remembered, and onBootstrapLoaded opens it if the reloaded bootstrap
        // lists it.
        pendingDirectChannelId = channelId
        activity.loadBootstrap()
    }

    /** A shortcut tab: opens its channel; ЛС also lists the personal chats to pick from. */
    fun activateShortcut(shortcut: ChatShortcut) {
        val plan = deriveActivateChatShortcutPlan(
            sessionActive = activity.hasSession,
            channels = activity.bootstrap?.channels.orEmpty(),
            shortcut = shortcut,
            missingSessionMessage = activity.getString(R.string.setup_requires_access_key),
        )
        when (plan) {
            is ActivateChatShortcutPlan.Blocked -> activity.showError(plan.errorMessage)
            is ActivateChatShortcutPlan.OpenChannel -> {
                openChannel(plan.channel)
                // The ЛС list opens on top of the channel just opened; picking from it calls
                // openChannel again.
                if (shortcut == ChatShortcut.PERSONAL) showPersonalChats()
            }
            // Without the bootstrap yet, the channel is picked when it arrives.
            ActivateChatShortcutPlan.Refresh -> if (!activity.bootstrapLoading) activity.loadBootstrap()
        }
    }

    /** The RS EVENT notification opens the app on the Сбор channel. */
    fun handleLaunchIntent(intent: Intent?) {
        // Any other intent, or one without this extra, is ignored.
        if (intent?.getStringExtra(PushContract.EXTRA_RS_SHADE_LAUNCH_ACTION) != PushContract.RS_SHADE_LAUNCH_EVENT_OPS) return
        // Dropped once handled, so a recreated activity does not jump there again.
        intent.removeExtra(PushContract.EXTRA_RS_SHADE_LAUNCH_ACTION)
        activity.openShortcut(ChatShortcut.EVENT_OPS)
    }

    /**
     * Gets the picker result that MainActivity forwards. Other request codes, cancelled picks and
     * results with no uri are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != REQUEST_CHAT_PHOTO || resultCode != Activity.RESULT_OK || uri == null) return
        // The photo is uploaded straight away, and only the hub's attachment record is kept for
        // sending, not the local uri.
        ApiClient.uploadChatPhotoAsync(activity, uri) { result ->
            if (activity.recoverIfSessionLost(result)) return@uploadChatPhotoAsync
            val upload = result.data ?: return@uploadChatPhotoAsync activity.showError(result.errorMessage.orEmpty())
            attachment = upload.attachment
            // The preview uses the full url when the hub gives no preview url.
            previewImage.load(upload.attachment.previewUrl ?: upload.attachment.url)
            render()
            activity.refreshControls()
        }
    }

    /** Header, visibility and composer of the selected channel, as buildChannelSubscriptionUiState decides. */
    fun render() {
        val channel = selectedChannel
        val ui = buildChannelSubscriptionUiState(
            activePanel = activity.activePanel,
            selectedChannel = channel,
            defaultComposerHint = activity.getString(R.string.composer_hint_default),
            joinOnSendHint = activity.getString(R.string.composer_hint_join_on_send),
        )
        // Rendering can drop the reply target here, so render does more than update views.
        if (ui.shouldClearReplyTarget) replyTarget = null
        titleView.text = channel?.let(::resolveChannelDisplayTitle).orEmpty()
        metaView.text = channel?.let { buildChannelMeta(it) }.orEmpty()
        menuButton.visibility = visibleIf(ui.channelMenuVisible)
        messagesRecycler.visibility = visibleIf(ui.messagesVisible)
        // Worked case: a channel with no messages shows the empty view only once loading ends;
        // with no channel the view shows whether or not a load is running.
        emptyStateView.visibility = visibleIf(channel == null || (messageAdapter.itemCount == 0 && !timelineLoading))
        emptyStateView.setText(if (channel == null) R.string.placeholder_no_channels else R.string.placeholder_no_messages)
        composerBar.visibility = visibleIf(ui.composerVisible)
        composerField.hint = ui.composerHint
        val reply = deriveReplyComposerState(replyTarget)
        replyPanel.visibility = visibleIf(reply.visible)
        replyAuthor.text = reply.authorText
        replyBody.text = reply.bodyText
        // The preview hides with the composer but the attachment is kept, so it shows again when
        // the composer does.
        previewPanel.visibility = visibleIf(attachment != null && ui.composerVisible)
        previewLabel.text = attachment?.fileName.orEmpty()
    }

    /** A lost session drops the shown timeline (SessionRecoveryResetState.clearTimeline). */
    fun clearTimeline() {
        // With the shown timeline set to null, the next loadTimeline counts as a channel change
        // and swaps in the cache.
        showTimeline(null, emptyList(), scrollToLatest = false)
        render()
    }

    private fun buildChannelMeta(channel: ChatChannel): String {
        // Example: space "Alpha" in a muted channel gives "Alpha | <kind label> | <muted label>".
        val segments = mutableListOf(channel.spaceTitle, formatChatEnumLabel(channel.kind))
        if (channel.muted) segments += activity.getString(R.string.chat_space_muted)
        return segments.joinToString(" | ")
    }

    private fun openChannel(channel: ChatChannel) {
        // Reopening the same channel keeps the reply target; switching drops it, so a reply never
        // carries over to another channel.
        if (channel.id != prefs.selectedChannelId) replyTarget = null
        prefs.selectedChannelId = channel.id
        // Reloads even when the channel is unchanged, so reopening the same channel acts as a
        // refresh.
        loadTimeline()
    }

    private fun loadTimeline() {
        // Captured now, so the callback can tell whether the selection moved on while the request
        // ran.
        val channelId = prefs.selectedChannelId
        val cached = ChatCacheStore.loadTimeline(activity, channelId)
        // Another channel's timeline gives way at once to this one's cache (or to nothing).
        if (timeline?.channel?.id != channelId) showTimeline(cached, cached?.messages.orEmpty(), scrollToLatest = true)
        // Set before render, so the empty-state view stays hidden while the load runs.
        timelineLoading = true
        render()
        activity.refreshControls()
        ApiClient.loadChannelMessagesAsync(activity, channelId) { result ->
            timelineLoading = false
            if (activity.recoverIfSessionLost(result)) return@loadChannelMessagesAsync
            // A later selection has its own load on the way.
            if (channelId == prefs.selectedChannelId) applyTimeline(result, cached)
            // Runs even for a stale channel's answer, because timelineLoading changed above.
            render()
            activity.refreshControls()
        }
    }

    private fun applyTimeline(result: ApiResult<ChatTimeline>, cached: ChatTimeline?) {
        // The cache read before the request is the fallback if the hub fails.
        val plan = deriveTimelineLoadPlan(
            timeline = result.data,
            cachedTimeline = cached,
            scrollToLatest = true,
            errorMessage = result.errorMessage.orEmpty(),
            loadFailedMessage = activity.getString(R.string.no_messages_loaded),
            cacheNotice = "Нет связи с хабом: показаны сохранённые сообщения.",
        )
        when (plan) {
            is TimelineLoadPlan.Ready -> {
                // Each fresh timeline overwrites the cache, which the next loadTimeline for this
                // channel shows first.
                ChatCacheStore.saveTimeline(activity, plan.timeline)
                showTimeline(plan.timeline, plan.visibleMessages, plan.shouldScrollToLatest)
                // Runs after each successful load. The stored id of the last announced message
                // goes into the builder, and a new announcement replaces it.
                announceDiscordResult(plan.timeline.messages)
            }
            is TimelineLoadPlan.Failed -> {
                val fallback = plan.fallbackTimeline
                // After a failure with no cache, the list empties and an error shows. With a
                // cache, the cached messages stay visible under a notice.
                showTimeline(fallback, fallback?.messages.orEmpty(), scrollToLatest = false)
                if (fallback != null) activity.showNotice(plan.fallbackNotice.orEmpty()) else activity.showError(plan.errorMessage)
            }
        }
    }

    private fun showTimeline(shown: ChatTimeline?, messages: List<ChatTimelineMessage>, scrollToLatest: Boolean) {
        // The stored timeline keeps every message; the adapter may get only the visible subset.
        timeline = shown
        messageAdapter.submitMessages(messages, viewerId)
        // Adapter positions are groups of messages, so the last position is the latest group.
        if (scrollToLatest && messageAdapter.itemCount > 0) messagesRecycler.scrollToPosition(messageAdapter.itemCount - 1)
    }

    /** A message the hub answered with (reaction, queue slot, extension) replaces its old copy. */
    private fun replaceMessage(result: ApiResult<ChatTimelineMessage>) {
        if (activity.recoverIfSessionLost(result)) return
        val updated = result.data ?: return activity.showError(result.errorMessage.orEmpty())
        // If no timeline is shown, the answer is dropped; the next load brings it in.
        val current = timeline ?: return
        // Only the message with the matching id is swapped, and the order stays the same; an id
        // that is not in the list changes nothing.
        val messages = current.messages.map { if (it.id == updated.id) updated else it }
        // Filtered the same way a Ready plan's visible messages are, and not scrolled, so the
        // reader keeps their place.
        showTimeline(current.copy(messages = messages), visibleTimelineMessages(messages), scrollToLatest = false)
    }

    private fun announceDiscordResult(messages: List<ChatTimelineMessage>) {
        val announcement = buildDiscordResultAnnouncement(messages, appStartedAt, prefs.lastDiscordResultNoticeMessageId)
            ?: return
        // Saved as the new mark that the next call passes in.
        prefs.lastDiscordResultNoticeMessageId = announcement.messageId
        // The same text goes both to the RS EVENT shade record and to the in-app notice.
        RsEventShadeNotification.recordAutoResult(activity, announcement.text)
        activity.showNotice(announcement.text)
    }

    private fun showPersonalChats() {
        val channels = findPersonalChannels(activity.bootstrap?.channels.orEmpty())
        // lateinit, because the adapter's click handler has to dismiss a dialog that is built
        // after the adapter.
        lateinit var dialog: AlertDialog
        val adapter = ChatChannelAdapter { channel ->
            dialog.dismiss()
            openChannel(channel)
        }
        adapter.submitChannels(channels, prefs.selectedChannelId)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        // The message gives the count of personal channels. Closing without a pick leaves the
        // channel that activateShortcut already opened.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.personal_chats_dialog_title)
            .setMessage(activity.getString(R.string.personal_chats_summary_format, channels.size))
            .setView(list)
            .setNegativeButton(R.string.common_close, null)
            .show()
    }

    private fun showChannelMenu() {
        // With no selected channel, no menu appears.
        val channel = selectedChannel ?: return
        val popup = PopupMenu(activity, menuButton)
        popup.menu.add(Menu.NONE, MENU_MARK_READ, 0, R.string.chat_mark_read)
        popup.menu.add(Menu.NONE, MENU_MUTE, 1, resolveChannelMuteActionLabel(channel.muted))
        popup.menu.add(Menu.NONE, MENU_UNSUBSCRIBE, 2, "Покинуть канал")
        // The order entry is for officers only. Item ids are fixed constants, so the click handler
        // does not depend on which items are present.
        if (activity.hasOfficerCommandAccess) popup.menu.add(Menu.NONE, MENU_ORDER, 3, R.string.channel_menu_order)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_MARK_READ -> markRead()
                MENU_ORDER -> activity.openCommandOrders(channel)
                // The menu toggles the mute state the channel had when the menu was built. The new
                // state is passed in because applySubscription takes muted only from its caller.
                MENU_MUTE -> if (channel.muted) {
                    ApiClient.unmuteChannelAsync(activity, channel.id) { applySubscription(it, muted = false) }
                } else {
                    ApiClient.muteChannelAsync(activity, channel.id) { applySubscription(it, muted = true) }
                }
                else -> ApiClient.unsubscribeFromChannelAsync(activity, channel.id) { applySubscription(it) }
            }
            // Every click counts as handled.
            true
        }
        popup.show()
    }

    /** Keeps the bootstrap's copy of the channel in step with what the hub answered; true on success. */
    private fun applySubscription(result: ApiResult<ChatChannelSubscriptionResult>, muted: Boolean? = null): Boolean {
        // A lost session counts as a failure, so send does not try again.
        if (activity.recoverIfSessionLost(result)) return false
        val subscription = result.data ?: run {
            activity.showError(result.errorMessage.orEmpty())
            return false
        }
        // Only subscribed changes, plus muted when it is given; subscribing and leaving keep the
        // old muted value.
        updateChannel(subscription.channelId) { it.copy(subscribed = subscription.subscribed, muted = muted ?: it.muted) }
        activity.showNotice(subscription.notes)
        // Rendered after the bootstrap copy changes, because selectedChannel is read from it.
        render()
        // send checks this together with subscribed before planning again.
        return true
    }

    private fun updateChannel(channelId: String, change: (ChatChannel) -> ChatChannel) {
        // With no bootstrap nothing changes. Otherwise the bootstrap is replaced by a copy, and an
        // unknown id leaves every channel as it was.
        val bootstrap = activity.bootstrap ?: return
        activity.bootstrap = bootstrap.copy(channels = bootstrap.channels.map { if (it.id == channelId) change(it) else it })
    }

    private fun markRead() {
        // The check runs on the saved id before any request, so an error returns before
        // markingRead is set.
        resolveChannelReadError(prefs.selectedChannelId, activity.getString(R.string.send_requires_channel))
            ?.let { return activity.showError(it) }
        markingRead = true
        activity.refreshControls()
        // The receipt's own channel id is the one updated, so switching channels during the
        // request still clears the right counters.
        ApiClient.markChannelReadAsync(activity, prefs.selectedChannelId) { result ->
            markingRead = false
            if (activity.recoverIfSessionLost(result)) return@markChannelReadAsync
            val receipt = result.data
            if (receipt == null) {
                activity.showError(result.errorMessage.orEmpty())
            } else {
                updateChannel(receipt.channelId) { it.copy(unreadCount = 0, mentionUnreadCount = 0) }
                // Example: 3 acknowledged targets gives the acknowledgement notice with 3 in it; 0
                // gives the plain read notice.
                activity.showNotice(
                    if (receipt.acknowledgedTargets > 0) {
                        activity.getString(R.string.channel_ack_notice, receipt.acknowledgedTargets)
                    } else {
                        activity.getString(R.string.channel_read_notice)
                    },
                )
            }
            activity.refreshControls()
        }
    }

    private fun send() {
        // The plan gets both the bootstrap's channel and the shown timeline's kind, the current
        // composer body, the attachment flag and the reply id, plus the message for each refusal.
        val plan = deriveSendMessagePlan(
            selectedChannelId = prefs.selectedChannelId,
            bootstrapChannel = selectedChannel,
            timelineChannelKind = timeline?.channel?.kind,
            body = composerField.text.toString(),
            hasAttachment = attachment != null,
            replyTargetMessageId = replyTarget?.id,
            sendRequiresChannel = activity.getString(R.string.send_requires_channel),
            sendRequiresText = activity.getString(R.string.send_requires_text),
            sendBlockedSystemChannel = activity.getString(R.string.send_blocked_system_channel),
            subscribeNotice = activity.getString(R.string.chat_subscribe),
        )
        when (plan) {
            is SendMessagePlan.Blocked -> activity.showError(plan.errorMessage)
            is SendMessagePlan.RequireSubscription -> {
                // The composer is left as it is, so the planned retry after subscribing sends the
                // same text, attachment and reply.
                activity.showNotice(plan.noticeMessage)
                ApiClient.subscribeToChannelAsync(activity, plan.channelId) { result ->
                    // Planned again, now as a subscriber.
                    if (applySubscription(result) && result.data?.subscribed == true) send()
                }
            }
            is SendMessagePlan.Send -> ApiClient.sendChatMessageAsync(
                context = activity,
                channelId = plan.channelId,
                body = plan.body,
                attachments = listOfNotNull(attachment.takeIf { plan.hasAttachment }),
                replyToMessageId = plan.replyToMessageId,
            ) { result ->
                if (activity.recoverIfSessionLost(result)) return@sendChatMessageAsync
                // On failure the composer keeps its text, attachment and reply target for another
                // try.
                if (result.data == null) return@sendChatMessageAsync activity.showError(result.errorMessage.orEmpty())
                // A sent message clears an earlier send error.
                activity.showError("")
                // The composer clears only after the hub has accepted the message.
                composerField.text.clear()
                attachment = null
                replyTarget = null
                // The full timeline reloads to show the sent message, and its render hides the
                // reply and preview panels.
                loadTimeline()
            }
        }
    }

    private fun showAttachmentMenu() {
        val popup = PopupMenu(activity, attachmentButton)
        popup.menu.add(Menu.NONE, MENU_PHOTO, 0, R.string.chat_add_attachment)
        popup.menu.add(Menu.NONE, MENU_QUEUE_CARD, 1, R.string.chat_attachment_rs_queue)
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == MENU_PHOTO) {
                // The device's picker answers in MainActivity.onActivityResult.
                activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CHAT_PHOTO)
            } else {
                // Any item other than the photo one is the queue card.
                pickQueueCardLevel()
            }
            true
        }
        popup.show()
    }

    private fun pickQueueCardLevel() {
        // Captured when the dialog opens, so the card goes to this channel even if the selection
        // changes before a level is picked.
        val channelId = prefs.selectedChannelId
        // The dialog index maps back to a level through this same list; index 0 is level 1.
        val levels = (1..12).toList()
        AlertDialog.Builder(activity)
            .setTitle(R.string.chat_attachment_rs_queue)
            .setItems(levels.map { "КЗ-$it" }.toTypedArray()) { _, index ->
                ApiClient.createQueueCardAsync(activity, channelId, levels[index]) { result ->
                    if (activity.recoverIfSessionLost(result)) return@createQueueCardAsync
                    if (result.data == null) return@createQueueCardAsync activity.showError(result.errorMessage.orEmpty())
                    // The notice includes the picked level, then the timeline reloads to show the
                    // new card.
                    activity.showNotice(activity.getString(R.string.chat_attachment_rs_queue_created, levels[index]))
                    loadTimeline()
                }
            }
            .show()
    }

    private fun showMessageActions(anchor: View, message: ChatTimelineMessage) {
        val canReply = canReplyToMessage(message, activity.activePanel, selectedChannel, prefs.selectedChannelId)
        val actions = availableMessageActions(deriveMessageActionAvailability(message, canReply))
        // If no action is available, no menu appears at all.
        if (actions.isEmpty()) return
        val popup = PopupMenu(activity, anchor)
        // Each item uses its action's menu id, and the click handler finds the action again by
        // that id.
        actions.forEach { popup.menu.add(Menu.NONE, it.menuId, Menu.NONE, it.title) }
        popup.setOnMenuItemClickListener { item ->
            when (actions.first { it.menuId == item.itemId }) {
                MessageAction.REACTION -> pickReaction(message)
                MessageAction.REPLY -> {
                    // Replying only sets the target; the next send carries it.
                    replyTarget = message
                    render()
                }
                MessageAction.DELETE -> deleteMessage(message)
                // The hub answers with the extended card's message, which replaceMessage swaps in.
                MessageAction.EXTEND_QUEUE -> ApiClient.extendQueueCardAsync(activity, message.id, ::replaceMessage)
            }
            true
        }
        popup.show()
    }

    private fun pickReaction(message: ChatTimelineMessage) {
        // The dialog index maps back into this same list of the adapter's quick keys.
        val keys = messageAdapter.quickReactionKeys
        AlertDialog.Builder(activity)
            .setItems(keys.toTypedArray()) { _, index -> toggleReaction(message, keys[index]) }
            .show()
    }

    private fun toggleReaction(message: ChatTimelineMessage, emojiKey: String) {
        // The hub answers with the updated message, so no reload is needed.
        ApiClient.toggleMessageReactionAsync(activity, message.id, emojiKey, ::replaceMessage)
    }

    private fun deleteMessage(message: ChatTimelineMessage) {
        ApiClient.deleteChatMessageAsync(activity, message.id) { result ->
            if (activity.recoverIfSessionLost(result)) return@deleteChatMessageAsync
            // A deleted message is removed by reloading the whole timeline, not by editing the
            // list here.
            if (result.isSuccess) loadTimeline() else activity.showError(result.errorMessage.orEmpty())
        }
    }

    /** A tap on a forming queue card's slot: the viewer's own slot is left, a free one is taken. */
    private fun toggleQueueSlot(message: ChatTimelineMessage, slotIndex: Int) {
        // Example: joined in slot 2, a tap on 2 leaves and a tap on 3 asks to join slot 3. With no
        // queue card the comparison is false, so it always asks to join.
        if (message.queueCard?.joinedSlotIndex == slotIndex) {
            ApiClient.leaveQueueCardAsync(activity, message.id, ::replaceMessage)
        } else {
            ApiClient.joinQueueCardAsync(activity, message.id, slotIndex, ::replaceMessage)
        }
    }

    /** Players whose name starts with the word typed after "@", most recently seen first. */
    private fun updateMentionSuggestions() {
        val query = mentionQuery()
        val directory = playerDirectory
        // With a query but no directory, the list stays hidden and a load starts; its callback
        // calls this method again.
        if (query == null || directory == null) {
            mentionShell.visibility = View.GONE
            if (query != null) loadPlayerDirectory()
            return
        }
        // Example: query "al" matches "Alpha" and "alpine" regardless of case. An empty query
        // right after "@" matches every player.
        val matches = directory.players
            .filter { it.displayName.startsWith(query, ignoreCase = true) }
            .sortedWith(MentionDisplayNameTieComparator(LastAppSeenDescendingComparator()))
        // The list is rebuilt from scratch on every edit.
        mentionList.removeAllViews()
        matches.forEach { entry ->
            mentionList.addView(
                TextView(activity).apply {
                    text = "@${entry.displayName}"
                    setTextColor(activity.getColor(R.color.nebula_directive))
                    val padding = activity.resources.getDimensionPixelSize(R.dimen.spacing_s)
                    setPadding(padding, padding, padding, padding)
                    // A tap replaces the partial query with the full name.
                    setOnClickListener { insertMention(entry.displayName) }
                },
            )
        }
        mentionShell.visibility = visibleIf(matches.isNotEmpty())
    }

    /** The word typed after "@" up to the cursor, or null when the cursor is not in a mention. */
    private fun mentionQuery(): String? {
        val text = composerField.text
        // selectionEnd is -1 when there is no cursor; coercing it to 0 makes the backward search
        // below find nothing.
        val cursor = composerField.selectionEnd.coerceAtLeast(0)
        // The search starts at the character before the cursor, so text after the cursor is never
        // part of the query.
        val at = text.lastIndexOf('@', cursor - 1)
        if (at < 0) return null
        // Example: "hi @al" with the cursor at the end gives "al"; "hi @al x" has a space after
        // "@" and gives null.
        return text.substring(at + 1, cursor).takeIf { query -> query.none(Char::isWhitespace) }
    }

    private fun insertMention(displayName: String) {
        val cursor = composerField.selectionEnd
        // Repeats mentionQuery's search, so the replaced span runs from "@" to the cursor.
        val at = composerField.text.lastIndexOf('@', cursor - 1)
        val mention = "@$displayName "
        composerField.text.replace(at, cursor, mention)
        // Example: "@al" starting at index 3 becomes "@Alpha ", and the cursor lands at 3 + 7 =
        // 10, after the trailing space.
        composerField.setSelection(at + mention.length)
    }

    private fun loadPlayerDirectory() {
        // Calls made while a request is running return at once.
        if (playerDirectoryLoading) return
        playerDirectoryLoading = true
        ApiClient.loadAppPlayerDirectoryAsync(activity) { result ->
            playerDirectoryLoading = false
            if (activity.recoverIfSessionLost(result)) return@loadAppPlayerDirectoryAsync
            // On error the directory stays null, so the next mention query tries again.
            playerDirectory = result.data ?: return@loadAppPlayerDirectoryAsync activity.showError(result.errorMessage.orEmpty())
            // Runs again with the current text, which may have changed while the load ran.
            updateMentionSuggestions()
        }
    }

    private companion object {
        /**
         * The same code is passed to startActivityForResult in showAttachmentMenu and checked in
         * onActivityResult.
         */
        const val REQUEST_CHAT_PHOTO = 4201
        /**
         * Channel-menu ids. The attachment menu reuses 1 and 2 in its own popup, so they never
         * meet in one menu.
         */
        const val MENU_MARK_READ = 1
        const val MENU_MUTE = 2
        const val MENU_UNSUBSCRIBE = 3
        const val MENU_ORDER = 4
        const val MENU_PHOTO = 1
        const val MENU_QUEUE_CARD = 2
    }
}
