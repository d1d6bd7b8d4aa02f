/*
 * Turns a chat timeline into RecyclerView rows. submitMessages drops deleted messages, folds runs
 * of plain text messages from one author into shared bubbles, and triggers a full rebind. Each
 * row's holder classifies the group's first message into a visual role: plain text, parsed match
 * result, queue card, broadcast, task or system signal. It then rebuilds the bubble's content
 * views on every bind. Taps and long presses go to the four optional constructor callbacks. While
 * any visible queue card is forming, a main-thread handler rebinds every row once a second so
 * countdowns advance.
 */
package com.fenriza.notify.chat

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.fenriza.notify.R
import com.fenriza.notify.data.ChatAttachment
import com.fenriza.notify.data.ChatQueueCard
import com.fenriza.notify.data.ChatQueueSlot
import com.fenriza.notify.data.ChatTimelineMessage
import com.fenriza.notify.isGatherChannel
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * Holds the grouped rows, the viewer id used to mark own messages, and the ticker state. Each
 * callback is optional; when one is null, bind leaves the matching gesture unbound or clears it.
 */
class ChatMessageAdapter(
    private val onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)? = null,
    private val onQueueSlotRequested: ((ChatTimelineMessage, Int) -> Unit)? = null,
    private val onReactionRequested: ((ChatTimelineMessage, String) -> Unit)? = null,
    private val onAvatarRequested: ((ChatTimelineMessage) -> Unit)? = null,
) : RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder>() {

    /**
     * Display-ready fields for a match result card, built by parseCompactDiscordResult from
     * structured data or from the message body. isAutomatic is true exactly when a '#number' was
     * found in the body.
     */
    private data class CompactDiscordResult(
        val headerLabel: String,
        val playerName: String,
        val scoreLabel: String,
        val avatarUrl: String?,
        val isAutomatic: Boolean,
    )

    /**
     * One row of the list. When built by buildVisualMessageGroups its messages list is never
     * empty, and bind reads its first and last entries.
     */
    data class VisualChatMessageGroup(
        val messages: List<ChatTimelineMessage>,
    )

    /**
     * Replaced wholesale on each submitMessages call; adapter positions index directly into this
     * list.
     */
    private val items = mutableListOf<VisualChatMessageGroup>()
    /**
     * Compared with authorParticipantId in bind to pick the viewer's own text messages.
     */
    private var viewerParticipantId: String? = null
    /**
     * True while at least one visible queue card has status forming. The ticker checks it before
     * each rebind and stops rescheduling once it is false.
     */
    private var hasLiveTimers = false

    /**
     * Fixed, ordered set of five emoji keys; internal visibility makes it reachable from anywhere
     * in the module.
     */
    internal val quickReactionKeys = listOf("👍", "❤️", "🔥", "👀", "✅")

    /**
     * Each call replaces all previous rows, so callers pass the full message list every time.
     * Deleted messages are dropped before grouping, so they never split or join a group.
     */
    fun submitMessages(messages: List<ChatTimelineMessage>, viewerId: String?) {
        val visibleMessages = messages.filter { !it.deleted }
        items.clear()
        items += buildVisualMessageGroups(visibleMessages)
        viewerParticipantId = viewerId
        // Only forming queue cards show a live countdown, so only they need the per-second
        // refresh.
        hasLiveTimers = visibleMessages.any { it.queueCard?.status == "forming" }
        // Removing any pending tick before posting keeps at most one ticker chain running, however
        // often messages are submitted.
        tickerHandler.removeCallbacks(tickerRunnable)
        if (hasLiveTimers) tickerHandler.postDelayed(tickerRunnable, 1_000)
        // A full rebind, since regrouping can move row boundaries anywhere in the list.
        notifyDataSetChanged()
    }

    /**
     * Posts to the main thread, where RecyclerView change notifications have to run.
     */
    private val tickerHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick. Each run rebinds every row so countdown labels recompute from the
     * current instant, then posts itself again one second later. The chain ends when live timers
     * are gone or the list is empty; a later submitMessages restarts it if a forming card appears.
     */
    private val tickerRunnable = object : Runnable {
        override fun run() {
            if (!hasLiveTimers || itemCount <= 0) return
            notifyDataSetChanged()
            tickerHandler.postDelayed(this, 1_000)
        }
    }

    /**
     * Every row inflates the same layout; all differences between roles are built in bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_message, parent, false)
        return MessageViewHolder(view)
    }

    /**
     * Callbacks are handed over on each bind rather than stored in the holder, which is a nested
     * class and holds no adapter reference.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(items[position], viewerParticipantId, onMessageActionRequested, onQueueSlotRequested, onReactionRequested, onAvatarRequested)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Stops the tick when the list leaves its RecyclerView. It stays stopped until the next
     * submitMessages finds a forming card.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        tickerHandler.removeCallbacks(tickerRunnable)
    }

    // Consecutive plain text messages of the same author without attachments or replies share one bubble.
    private fun buildVisualMessageGroups(messages: List<ChatTimelineMessage>): List<VisualChatMessageGroup> {
        // Example: A text, A text, A reply, A text gives three groups: [A, A], [A reply], [A]. The
        // reply cannot join its predecessor, and the last message cannot join a reply.
        if (messages.isEmpty()) return emptyList()

        // current collects the open run, and flushCurrent seals it into a group and empties it.
        // Skipping empty runs keeps every group non-empty.
        val groups = mutableListOf<VisualChatMessageGroup>()
        val current = mutableListOf<ChatTimelineMessage>()

        fun flushCurrent() {
            if (current.isEmpty()) return
            groups += VisualChatMessageGroup(current.toList())
            current.clear()
        }

        messages.forEach { message ->
            val prev = current.lastOrNull()
            // The new message's author key must be non-null and equal the previous one's, so a
            // message with neither participant id nor display name always starts its own group.
            // Both messages must also be type text with no attachments and no reply data.
            val canMerge = prev != null &&
                message.messageType == "text" &&
                prev.messageType == "text" &&
                message.attachments.isEmpty() &&
                prev.attachments.isEmpty() &&
                !hasReplyReference(message) &&
                !hasReplyReference(prev) &&
                resolveAuthorMergeKey(message) != null &&
                resolveAuthorMergeKey(message) == resolveAuthorMergeKey(prev)

            // A message that cannot merge closes the open run and still starts a new one below, so
            // every message lands in exactly one group.
            if (!canMerge) {
                flushCurrent()
            }

            current += message
        }

        // The last run has no following message to close it.
        flushCurrent()
        return groups
    }

    /**
     * Either a target id or a quoted body counts as a reply, so a quoted body alone with a blank
     * id still blocks merging.
     */
    private fun hasReplyReference(message: ChatTimelineMessage): Boolean =
        !message.replyToMessageId.isNullOrBlank() || !message.replyToBody.isNullOrBlank()

    /**
     * Prefers the participant id and falls back to the lowercased display name; the prefixes keep
     * the two kinds distinct. A message with an id and one with only a matching name get different
     * keys and never merge. Two id-less messages named 'Alex' and ' alex ' do merge.
     */
    private fun resolveAuthorMergeKey(message: ChatTimelineMessage): String? {
        val participantId = message.authorParticipantId?.trim().orEmpty()
        if (participantId.isNotEmpty()) return "participant:$participantId"

        val authorName = message.authorDisplayName?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (authorName.isNotEmpty()) return "display:$authorName"

        return null
    }

    /**
     * Visual category of a message. eyebrow is the small kind label in the card header; it is
     * empty for the two roles whose header is hidden.
     */
    private enum class VisualRole(val eyebrow: String) {
        TEXT(""),
        DISCORD_RESULT(""),
        QUEUE("ОЧЕРЕДЬ"),
        SYSTEM("СИСТЕМНЫЙ СИГНАЛ"),
        BROADCAST("СИГНАЛ"),
        TASK("БОЕВАЯ ЗАДАЧА"),
    }

    /**
     * Holds the views of one row. A recycled holder keeps its previous state, so bind resets every
     * view property it touches on each call.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rowView: View = itemView.findViewById(R.id.messageRow)
        private val bubbleView: LinearLayout = itemView.findViewById(R.id.messageBubbleView)
        private val contentColumn: LinearLayout = itemView.findViewById(R.id.messageContentColumn)
        private val authorView: TextView = itemView.findViewById(R.id.messageAuthorView)
        private val avatarView: ImageView = itemView.findViewById(R.id.messageAvatarView)
        private val messageCardHeader: View = itemView.findViewById(R.id.messageCardHeader)
        private val messageKindView: TextView = itemView.findViewById(R.id.messageKindView)
        private val messageTitleView: TextView = itemView.findViewById(R.id.messageTitleView)
        private val messageTextTopRow: LinearLayout = itemView.findViewById(R.id.messageTextTopRow)
        private val messageTopTextContainer: LinearLayout = itemView.findViewById(R.id.messageTopTextContainer)
        private val messageLinesContainer: LinearLayout = itemView.findViewById(R.id.messageLinesContainer)

        /**
         * Role, author and avatar come from the first message of the group, while row, bubble,
         * author and avatar long presses target the last one. Only TEXT groups can hold more than
         * one message, so for the other roles both are the same message.
         */
        fun bind(
            group: VisualChatMessageGroup,
            viewerParticipantId: String?,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
            onQueueSlotRequested: ((ChatTimelineMessage, Int) -> Unit)?,
            onReactionRequested: ((ChatTimelineMessage, String) -> Unit)?,
            onAvatarRequested: ((ChatTimelineMessage) -> Unit)?,
        ) {
            val message = group.messages.first()
            val actionMessage = group.messages.last()
            val role = resolveVisualRole(message)
            // Parsed here as well as inside resolveVisualRole; a non-null result is what made the
            // role DISCORD_RESULT.
            val parsedDiscordResult = parseCompactDiscordResult(message)
            // isSystem covers DISCORD_RESULT, BROADCAST, TASK and SYSTEM. It drives the author
            // fallback label and the slight transparency set at the end.
            val isSystem = role != VisualRole.TEXT && role != VisualRole.QUEUE
            // Only plain text can count as own. A blank viewer id never matches, so with no viewer
            // id no message is marked own.
            val isOwn = !viewerParticipantId.isNullOrBlank() &&
                message.authorParticipantId == viewerParticipantId &&
                role == VisualRole.TEXT

            val cardTitle = resolveCardTitle(message)
            val cardBody = resolveCardBody(message, cardTitle)
            // An explicit display name wins. Otherwise the label falls back by kind, and command
            // orders are checked before any role.
            val authorLabel = when {
                !message.authorDisplayName.isNullOrBlank() -> message.authorDisplayName
                isCommandOrderMessage(message) -> "ПРИКАЗ"
                role == VisualRole.BROADCAST -> "СИГНАЛ"
                role == VisualRole.TASK -> "ЗАДАЧА БЗ"
                isSystem -> "СИСТЕМА"
                else -> "ПИЛОТ"
            }

            // TEXT groups show the author inline through buildAuthorInlineLabel instead; queue
            // cards and match results show no author line.
            authorView.visibility = if (role != VisualRole.TEXT && role != VisualRole.QUEUE && parsedDiscordResult == null) View.VISIBLE else View.GONE
            authorView.text = authorLabel

            // TEXT has no bubble drawable. Match results switch to an alternate drawable when a
            // match number was found.
            val bubbleBackground = when (role) {
                VisualRole.TEXT -> null
                VisualRole.DISCORD_RESULT -> if (parsedDiscordResult?.isAutomatic == true) {
                    R.drawable.message_bubble_red_star_auto
                } else {
                    R.drawable.message_bubble_red_star
                }
                VisualRole.BROADCAST -> R.drawable.message_bubble_broadcast
                VisualRole.TASK -> R.drawable.message_bubble_task
                VisualRole.SYSTEM -> R.drawable.message_bubble_system
                VisualRole.QUEUE -> R.drawable.message_bubble_queue
            }
            // Body text color per role; the viewer's own text messages get a distinct color.
            val bodyColor = when (role) {
                VisualRole.TEXT -> if (isOwn) R.color.nebula_directive else R.color.nebula_text
                VisualRole.DISCORD_RESULT -> R.color.nebula_surface
                VisualRole.BROADCAST -> R.color.nebula_text
                VisualRole.TASK -> R.color.nebula_text
                VisualRole.SYSTEM -> R.color.nebula_warning
                VisualRole.QUEUE -> R.color.nebula_text_primary
            }
            val authorColor = when (role) {
                VisualRole.TEXT -> if (isOwn) R.color.nebula_accent else R.color.nebula_directive
                VisualRole.DISCORD_RESULT -> R.color.nebula_accent
                VisualRole.BROADCAST -> R.color.nebula_warning
                VisualRole.TASK -> R.color.nebula_success
                VisualRole.SYSTEM -> R.color.nebula_warning
                VisualRole.QUEUE -> R.color.nebula_directive
            }
            val kindColor = when (role) {
                VisualRole.TEXT -> R.color.nebula_directive
                VisualRole.DISCORD_RESULT -> R.color.nebula_accent
                VisualRole.BROADCAST -> R.color.nebula_warning
                VisualRole.TASK -> R.color.nebula_success
                VisualRole.SYSTEM -> R.color.nebula_warning
                VisualRole.QUEUE -> R.color.nebula_accent
            }

            // Match results are right-aligned and sized to their content; every other role spans
            // the full width.
            applyBubbleAlignment(parsedDiscordResult != null)
            if (bubbleBackground == null) {
                bubbleView.background = null
            } else {
                bubbleView.setBackgroundResource(bubbleBackground)
            }
            // Padding is set before bindGroupedTextMessages runs, because that method reads the
            // bubble padding to estimate the text width.
            if (role == VisualRole.TEXT) {
                bubbleView.setPadding(0, dpToPx(1), 0, dpToPx(1))
            } else if (role == VisualRole.DISCORD_RESULT) {
                bubbleView.setPadding(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(5))
            } else {
                bubbleView.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
            }
            authorView.setTextColor(itemView.context.getColor(authorColor))
            bindAvatar(message)
            bindAvatarAction(message, actionMessage, onMessageActionRequested, onAvatarRequested)

            // Content views are rebuilt on every bind. Without emptying both containers first, a
            // recycled row would keep the previous message's views.
            messageTopTextContainer.removeAllViews()
            messageLinesContainer.removeAllViews()

            // The header with kind and title appears only for BROADCAST, TASK and SYSTEM.
            val showCardHeader = role != VisualRole.TEXT && role != VisualRole.QUEUE && role != VisualRole.DISCORD_RESULT
            messageCardHeader.visibility = if (showCardHeader) View.VISIBLE else View.GONE
            messageTextTopRow.visibility = if (role == VisualRole.TEXT) View.VISIBLE else View.GONE
            // Command orders replace the role's eyebrow with their own label, whatever role they
            // resolved to.
            messageKindView.text = if (isCommandOrderMessage(message)) "ПРИКАЗ" else role.eyebrow
            messageKindView.setTextColor(itemView.context.getColor(kindColor))
            messageTitleView.visibility = if (!cardTitle.isNullOrBlank()) View.VISIBLE else View.GONE
            messageTitleView.text = cardTitle.orEmpty()

            // Only TEXT renders every message of the group; the other branches read just the first
            // message.
            when (role) {
                VisualRole.TEXT -> {
                    bindGroupedTextMessages(group.messages, authorLabel, bodyColor, onMessageActionRequested, onReactionRequested)
                }
                VisualRole.QUEUE -> {
                    bindQueueCard(message, onMessageActionRequested, onQueueSlotRequested)
                }
                VisualRole.DISCORD_RESULT -> {
                    parsedDiscordResult?.let { discordResult ->
                        val resultView = buildCompactDiscordResultView(discordResult, message)
                        bindMessageAction(resultView, message, onMessageActionRequested)
                        messageLinesContainer.addView(resultView)
                    }
                }
                else -> {
                    // Broadcast, task and system cards show the body with the title paragraph
                    // removed, then any image attachments below it.
                    val body = buildBodyView(cardBody, bodyColor)
                    bindMessageAction(body, message, onMessageActionRequested)
                    messageLinesContainer.addView(body)
                    appendAttachments(message, onMessageActionRequested)
                }
            }

            // TEXT groups render reactions per message inside bindGroupedTextMessages. Here they
            // are added only for the single message of the other roles.
            if (role != VisualRole.TEXT && message.reactions.isNotEmpty()) {
                messageLinesContainer.addView(buildSpacer(dpToPx(6)))
                val reactionsRow = buildReactionsRow(message, onReactionRequested)
                bindMessageAction(reactionsRow, message, onMessageActionRequested)
                messageLinesContainer.addView(reactionsRow)
            }

            // Whole-row gestures target the group's last message.
            bindMessageAction(rowView, actionMessage, onMessageActionRequested)
            bindMessageAction(bubbleView, actionMessage, onMessageActionRequested)
            bindMessageAction(authorView, actionMessage, onMessageActionRequested)
            // Text rows sit closer together (4dp top) than cards (10dp); the left, right and
            // bottom padding keep the layout's values.
            rowView.setPadding(rowView.paddingLeft, dpToPx(if (role == VisualRole.TEXT) 4 else 10), rowView.paddingRight, rowView.paddingBottom)
            // Non-text, non-queue roles are drawn at 97% opacity.
            bubbleView.alpha = if (isSystem) 0.97f else 1f
        }

        /**
         * With alignRight, the column stacks children at the end edge and the bubble wraps its
         * content; otherwise the bubble fills the width. Weight is zeroed so that width alone
         * decides the size.
         */
        private fun applyBubbleAlignment(alignRight: Boolean) {
            contentColumn.gravity = if (alignRight) {
                Gravity.END or Gravity.TOP
            } else {
                Gravity.TOP
            }
            // If the bubble is not inside a LinearLayout, only the column gravity changes.
            val params = bubbleView.layoutParams as? LinearLayout.LayoutParams ?: return
            params.width = if (alignRight) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT
            params.weight = 0f
            bubbleView.layoutParams = params
        }

        /**
         * Coil loads the author avatar. The placeholder drawable shows while loading and when the
         * URL is null or the load fails.
         */
        private fun bindAvatar(message: ChatTimelineMessage) {
            avatarView.load(message.authorAvatarUrl) {
                crossfade(true)
                placeholder(R.drawable.avatar_placeholder_background)
                error(R.drawable.avatar_placeholder_background)
                fallback(R.drawable.avatar_placeholder_background)
            }
        }

        /**
         * Clears both listeners first so a recycled avatar keeps no handler from another message.
         * A tap opens the author only when the author has a participant id and a handler exists. A
         * long press opens message actions for the group's last message and returns true, so no
         * tap follows it.
         */
        private fun bindAvatarAction(
            message: ChatTimelineMessage,
            actionMessage: ChatTimelineMessage,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
            onAvatarRequested: ((ChatTimelineMessage) -> Unit)?,
        ) {
            avatarView.setOnClickListener(null)
            avatarView.setOnLongClickListener(null)
            avatarView.isClickable = false
            avatarView.isLongClickable = false

            if (!message.authorParticipantId.isNullOrBlank() && onAvatarRequested != null) {
                avatarView.isClickable = true
                avatarView.setOnClickListener { onAvatarRequested(message) }
            }
            if (onMessageActionRequested != null) {
                avatarView.isLongClickable = true
                avatarView.setOnLongClickListener {
                    onMessageActionRequested(avatarView, actionMessage)
                    true
                }
            }
        }

        private fun bindQueueCard(
            message: ChatTimelineMessage,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
            onQueueSlotRequested: ((ChatTimelineMessage, Int) -> Unit)?,
        ) {
            // A queue_card message without card data renders nothing in the content area.
            val queueCard = message.queueCard ?: return
            // Computed once and passed down; it switches the title prefix, backgrounds and colors.
            val isGrimQueue = isGrimQueue(message)
            val compactCard = buildQueueCompactCard(message, queueCard, isGrimQueue, onQueueSlotRequested)
            bindMessageAction(compactCard, message, onMessageActionRequested)
            messageLinesContainer.addView(compactCard)
        }

        private fun buildQueueCompactCard(
            message: ChatTimelineMessage,
            queueCard: ChatQueueCard,
            isGrimQueue: Boolean,
            onQueueSlotRequested: ((ChatTimelineMessage, Int) -> Unit)?,
        ): LinearLayout {
            // Vertical card: a title-and-timer row above a row of slot glyphs.
            val root = LinearLayout(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setBackgroundResource(
                    if (isGrimQueue) R.drawable.queue_card_info_panel_background_grim
                    else R.drawable.queue_card_info_panel_background
                )
                setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5))
            }

            val infoRow = LinearLayout(root.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            // Width 0 with weight 1 gives the title all remaining width and pushes the timer to
            // the end.
            val titleView = TextView(infoRow.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setTextColor(context.getColor(R.color.nebula_text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTypeface(typeface, Typeface.BOLD)
                text = buildQueueTitleLabel(queueCard, isGrimQueue)
            }

            val timerView = TextView(infoRow.context).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                setTextColor(context.getColor(if (isGrimQueue) R.color.nebula_warning else R.color.nebula_directive))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                setTypeface(typeface, Typeface.BOLD)
                // Recomputed on every bind, which is how the once-a-second ticker advances the
                // countdown.
                text = buildQueueTimerLabel(queueCard)
            }

            infoRow.addView(titleView)
            infoRow.addView(timerView)
            root.addView(infoRow)

            // buildQueueGlyphRow already sets LinearLayout params, so the cast succeeds and only
            // the top margin is added.
            val slotsRow = buildQueueGlyphRow(message, queueCard, isGrimQueue, onQueueSlotRequested).apply {
                (layoutParams as? LinearLayout.LayoutParams)?.topMargin = dpToPx(4)
            }
            root.addView(slotsRow)
            return root
        }

        /**
         * Right-aligned block of three stacked lines: a dimmed header, bold player names and a
         * larger bold score. A 34dp avatar, clipped to its background's outline, follows at the
         * end.
         */
        private fun buildCompactDiscordResultView(
            parsed: CompactDiscordResult,
            message: ChatTimelineMessage,
        ): LinearLayout {
            return LinearLayout(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL or Gravity.END

                val textColumn = LinearLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.END

                    addView(
                        buildCompactDiscordLine(
                            text = parsed.headerLabel,
                            textSizeSp = 11.5f,
                            alpha = 0.8f,
                        ),
                    )
                    addView(
                        buildCompactDiscordLine(
                            text = parsed.playerName,
                            textSizeSp = 15f,
                            bold = true,
                        ),
                    )
                    addView(
                        buildCompactDiscordLine(
                            text = parsed.scoreLabel,
                            textSizeSp = 18f,
                            bold = true,
                        ),
                    )
                }

                val avatarView = ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)).apply {
                        marginStart = dpToPx(8)
                    }
                    background = context.getDrawable(R.drawable.red_star_result_avatar_background)
                    clipToOutline = true
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1))
                    // Uses the parsed avatar URL and falls back to the message author's when it is
                    // null.
                    load(parsed.avatarUrl ?: message.authorAvatarUrl) {
                        crossfade(true)
                        placeholder(R.drawable.avatar_placeholder_background)
                        error(R.drawable.avatar_placeholder_background)
                        fallback(R.drawable.avatar_placeholder_background)
                    }
                }

                addView(textColumn)
                addView(avatarView)
            }
        }

        /**
         * Every line is end-aligned in the surface color; an alpha below 1 dims the header line.
         */
        private fun buildCompactDiscordLine(
            text: String,
            textSizeSp: Float,
            bold: Boolean = false,
            alpha: Float = 1f,
        ): TextView {
            return TextView(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                gravity = Gravity.END
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                setTextColor(context.getColor(R.color.nebula_surface))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
                if (bold) setTypeface(typeface, Typeface.BOLD)
                this.alpha = alpha
                setText(text)
            }
        }

        /**
         * One equal-width cell per slot, ordered by slotIndex rather than list order. With
         * weightSum 3, three slots fill the row exactly.
         */
        private fun buildQueueGlyphRow(
            message: ChatTimelineMessage,
            queueCard: ChatQueueCard,
            isGrimQueue: Boolean,
            onQueueSlotRequested: ((ChatTimelineMessage, Int) -> Unit)?,
        ): LinearLayout {
            return LinearLayout(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                weightSum = 3f
                val orderedSlots = queueCard.slots.sortedBy { it.slotIndex }
                orderedSlots.forEachIndexed { index, slot ->
                    val isFilled = !slot.participantId.isNullOrBlank()
                    // Compared by slotIndex, so the viewer's slot is recognized whatever its
                    // position in the list.
                    val joined = queueCard.joinedSlotIndex == slot.slotIndex
                    // A slot is tappable while forming: own slot to leave, or a free one when joining is allowed.
                    val clickable = queueCard.status == "forming" &&
                        (joined || (!isFilled && queueCard.canJoin)) &&
                        onQueueSlotRequested != null
                    addView(
                        FrameLayout(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f,
                            ).apply {
                                // Every cell except the last gets a 2dp gap at its end.
                                if (index < queueCard.slots.lastIndex) {
                                    marginEnd = dpToPx(2)
                                }
                            }
                            minimumHeight = dpToPx(34)
                            // The listener below is set even on cells that are not clickable and
                            // checks clickable itself, so a tap there invokes nothing. It reports
                            // the slot's slotIndex, not its position in the row.
                            isClickable = clickable
                            isFocusable = clickable
                            setOnClickListener {
                                if (clickable) onQueueSlotRequested?.invoke(message, slot.slotIndex)
                            }
                            foregroundGravity = Gravity.CENTER
                            addView(buildQueueSlotView(slot, joined, isFilled, isGrimQueue))
                        },
                    )
                }
            }
        }

        /**
         * The viewer's own filled slot shows the occupant's avatar. Every other slot shows a '+'
         * glyph whose color and alpha distinguish joined, taken by someone else, and free.
         * Example: a slot taken by another player gets the primary text color at 0.72 alpha. A
         * free slot in a grim queue gets the warning color at 0.92.
         */
        private fun buildQueueSlotView(
            slot: ChatQueueSlot,
            joined: Boolean,
            isFilled: Boolean,
            isGrimQueue: Boolean,
        ): View {
            return if (joined && isFilled) {
                ImageView(itemView.context).apply {
                    layoutParams = FrameLayout.LayoutParams(dpToPx(36), dpToPx(36), Gravity.CENTER)
                    background = context.getDrawable(R.drawable.avatar_placeholder_background)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    alpha = 1f
                    load(slot.avatarUrl) {
                        crossfade(true)
                        placeholder(R.drawable.avatar_placeholder_background)
                        error(R.drawable.avatar_placeholder_background)
                        fallback(R.drawable.avatar_placeholder_background)
                    }
                }
            } else {
                TextView(itemView.context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    )
                    gravity = Gravity.CENTER
                    setTextColor(
                        context.getColor(
                            when {
                                joined -> if (isGrimQueue) R.color.nebula_warning else R.color.nebula_directive
                                isFilled -> R.color.nebula_text_primary
                                isGrimQueue -> R.color.nebula_warning
                                else -> R.color.nebula_text_muted
                            },
                        ),
                    )
                    alpha = when {
                        joined -> 1f
                        isFilled -> 0.72f
                        else -> 0.92f
                    }
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                    setTypeface(typeface, Typeface.NORMAL)
                    text = "+"
                }
            }
        }

        /**
         * Example: redStarLevel 7 gives 'КЗ-7', or 'ТКЗ-7' for a grim queue.
         */
        private fun buildQueueTitleLabel(
            queueCard: ChatQueueCard,
            isGrimQueue: Boolean,
        ): String {
            return if (isGrimQueue) {
                "ТКЗ-${queueCard.redStarLevel}"
            } else {
                "КЗ-${queueCard.redStarLevel}"
            }
        }

        /**
         * Only forming shows a live countdown, and it shows a fixed '20:00' when expiresAt is
         * missing or cannot be parsed. Each other known status maps to a fixed label, and any
         * unknown status gets the last one.
         */
        private fun buildQueueTimerLabel(
            queueCard: ChatQueueCard,
        ): String {
            return when (queueCard.status) {
                "forming" -> formatQueueCountdown(queueCard.expiresAt) ?: "20:00"
                "started" -> "вылет"
                "closed" -> "не собрались"
                else -> "ожидание"
            }
        }

        /**
         * Parses expiresAt as an ISO-8601 instant and formats the time left as minutes and
         * seconds. Example: 754 seconds left gives '12:34', and a moment already past clamps to
         * '00:00'. More than 99 minutes gives three minute digits. runCatching turns any parse
         * failure into null.
         */
        private fun formatQueueCountdown(value: String?): String? {
            if (value.isNullOrBlank()) return null
            return runCatching {
                val target = Instant.parse(value)
                val seconds = Duration.between(Instant.now(), target).seconds.coerceAtLeast(0)
                val minutes = seconds / 60
                val remainder = seconds % 60
                "%02d:%02d".format(Locale.getDefault(), minutes, remainder)
            }.getOrNull()
        }

        /**
         * Substring match over body, system title, channel title and slug. Lowercasing with the
         * root locale keeps the result independent of the device language.
         */
        private fun isGrimQueue(message: ChatTimelineMessage): Boolean {
            val source = buildString {
                append(message.body)
                append(' ')
                append(message.systemTitle.orEmpty())
                append(' ')
                append(message.channelTitle)
                append(' ')
                append(message.channelSlug)
            }.lowercase(Locale.ROOT)
            return source.contains("мрач") || source.contains("grim")
        }

        // The first lines of text sit in the top row next to the author label; the rest flows below.
        private fun bindGroupedTextMessages(
            messages: List<ChatTimelineMessage>,
            authorLabel: String,
            bodyColor: Int,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
            onReactionRequested: ((ChatTimelineMessage, String) -> Unit)?,
        ) {
            // The width estimate is the screen width minus the row padding, the bubble padding set
            // just before by bind, and a further 28dp. It is floored at 120dp so that text still
            // has room on narrow screens.
            val horizontalPadding = bubbleView.paddingLeft + bubbleView.paddingRight
            val rowHorizontalPadding = rowView.paddingLeft + rowView.paddingRight
            val estimatedMaxWidth = itemView.resources.displayMetrics.widthPixels -
                rowHorizontalPadding -
                horizontalPadding -
                dpToPx(28)
            val safeTextWidth = estimatedMaxWidth.coerceAtLeast(dpToPx(120))
            val availableTopTextWidth = safeTextWidth.coerceAtLeast(dpToPx(88))
            // Copies the paint of a real body view, so measuring uses the same 15sp size and
            // typeface as the views that will show the text.
            val textPaint = TextPaint(buildBodyView("", bodyColor).paint).apply {
                isAntiAlias = true
            }
            // The top row's budget is two lines. The author label takes one, leaving one line of
            // body text for the top row.
            var remainingTopWrapLines = 2
            val firstMessageHasReply = messages.firstOrNull()?.replyToBody.orEmpty().isNotBlank()

            messageTopTextContainer.addView(buildAuthorInlineLabel(authorLabel).also {
                bindMessageAction(it, messages.first(), onMessageActionRequested)
            })
            remainingTopWrapLines -= 1

            // A reply preview fills the rest of the top row, so the first message's body starts
            // below it.
            if (firstMessageHasReply) {
                remainingTopWrapLines = 0
            }

            // Each message adds, in order, its image attachments, then its text, edited label and
            // reactions; attachments of other kinds are skipped.
            messages.forEachIndexed { index, message ->
                message.attachments.forEach { attachment ->
                    if (attachment.kind == "image") {
                        val imageView = buildImageAttachmentView(attachment)
                        bindMessageAction(imageView, message, onMessageActionRequested)
                        messageLinesContainer.addView(imageView)
                        messageLinesContainer.addView(buildSpacer(dpToPx(6)))
                    }
                }

                var topWrapText: String? = null
                var remainingBodyText: String? = null

                val replyPreviewBody = message.replyToBody
                // Replies never merge with neighbors, so only a group's first message can carry
                // one; the index check keeps the preview to one per group.
                if (!replyPreviewBody.isNullOrBlank() && index == 0) {
                    val previewView = buildReplyPreview(
                        message.replyToAuthorDisplayName ?: "СИСТЕМА",
                        replyPreviewBody,
                        message,
                        onMessageActionRequested,
                    )
                    messageTopTextContainer.addView(previewView)
                }

                val trimmedBody = message.body.trimEnd()
                if (trimmedBody.isNotBlank()) {
                    // Example: budget 1 and a body that wraps to three lines. The first line goes
                    // to the top row and the budget drops to 0, so the other two lines and every
                    // later message go below.
                    if (remainingTopWrapLines > 0) {
                        val (topSegment, remainingSegment) = splitTextForLineBudget(
                            trimmedBody,
                            textPaint,
                            availableTopTextWidth,
                            remainingTopWrapLines,
                        )
                        topWrapText = topSegment.takeIf { it.isNotBlank() }
                        remainingBodyText = remainingSegment?.takeIf { it.isNotBlank() }
                        topWrapText?.let {
                            // Subtracts the lines the top segment actually took; with a budget of
                            // at most one line, any non-blank segment uses it up.
                            remainingTopWrapLines -= measureLineCount(it, textPaint, availableTopTextWidth)
                        }
                    } else {
                        remainingBodyText = trimmedBody
                    }
                } else {
                    // A blank body stays blank, so the check below adds no view for it.
                    remainingBodyText = message.body
                }

                if (!topWrapText.isNullOrBlank()) {
                    val topBodyView = buildBodyView(topWrapText, bodyColor)
                    bindMessageAction(topBodyView, message, onMessageActionRequested)
                    messageTopTextContainer.addView(topBodyView)
                }
                if (!remainingBodyText.isNullOrBlank()) {
                    val bodyView = buildBodyView(remainingBodyText, bodyColor)
                    bindMessageAction(bodyView, message, onMessageActionRequested)
                    messageLinesContainer.addView(bodyView)
                }
                if (!message.editedAt.isNullOrBlank()) {
                    val editedLabel = buildEditedLabel()
                    bindMessageAction(editedLabel, message, onMessageActionRequested)
                    messageLinesContainer.addView(editedLabel)
                }
                if (message.reactions.isNotEmpty()) {
                    val reactionsRow = buildReactionsRow(message, onReactionRequested)
                    bindMessageAction(reactionsRow, message, onMessageActionRequested)
                    messageLinesContainer.addView(reactionsRow)
                }

                // A zero-height view separates consecutive messages without adding vertical space.
                if (index < messages.lastIndex) {
                    messageLinesContainer.addView(buildSpacer(0))
                }
            }

            // Hides the top row when nothing landed in it.
            messageTextTopRow.visibility = if (messageTopTextContainer.childCount > 0) View.VISIBLE else View.GONE
        }

        /**
         * Lays the text out at the given width and, when it needs more than maxLines, cuts at the
         * end of line maxLines. Example: maxLines 1 and text wrapping to three lines gives the
         * first line, with trailing spaces trimmed, and the rest, with leading spaces trimmed.
         * Text that fits comes back whole with a null rest.
         */
        private fun splitTextForLineBudget(
            text: String,
            paint: TextPaint,
            width: Int,
            maxLines: Int,
        ): Pair<String, String?> {
            if (text.isBlank()) return text to null

            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()

            if (layout.lineCount <= maxLines) {
                return text to null
            }

            // getLineEnd takes a zero-based line index; coercing to at least 1 keeps the top part
            // non-empty.
            val cutIndex = layout.getLineEnd(maxLines - 1).coerceIn(1, text.length)
            val topText = text.substring(0, cutIndex).trimEnd()
            val restText = text.substring(cutIndex).trimStart()
            return topText to restText.takeIf { it.isNotBlank() }
        }

        /**
         * Uses the same layout settings as splitTextForLineBudget, so its counts agree with where
         * the split fell.
         */
        private fun measureLineCount(text: String, paint: TextPaint, width: Int): Int {
            return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
                .lineCount
        }

        /**
         * Shared by every text body and by the measuring paint: 15sp text with 1.08 line spacing.
         */
        private fun buildBodyView(text: String?, bodyColor: Int): TextView {
            return TextView(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setTextColor(itemView.context.getColor(bodyColor))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setLineSpacing(0f, 1.08f)
                setText(text)
            }
        }

        /**
         * Small muted marker added under a message whose editedAt is set.
         */
        private fun buildEditedLabel(): TextView {
            return TextView(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setTextColor(itemView.context.getColor(R.color.nebula_text_muted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                text = "изменено"
            }
        }

        /**
         * One chip per reaction, in the message's order, showing emoji and count. Chips for
         * reactions the viewer made use a different background.
         */
        private fun buildReactionsRow(
            message: ChatTimelineMessage,
            onReactionRequested: ((ChatTimelineMessage, String) -> Unit)?,
        ): LinearLayout {
            return LinearLayout(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dpToPx(4)
                }
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                message.reactions.forEachIndexed { index, reaction ->
                    addView(
                        TextView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                if (index > 0) marginStart = dpToPx(6)
                            }
                            minHeight = dpToPx(24)
                            setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                            background = context.getDrawable(
                                if (reaction.reactedByViewer) R.drawable.message_bubble_red_star_auto else R.drawable.message_reply_background,
                            )
                            setTextColor(context.getColor(R.color.nebula_text_primary))
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                            setTypeface(typeface, Typeface.BOLD)
                            includeFontPadding = false
                            text = "${reaction.emojiKey} ${reaction.count}"
                            // A tap on a chip toggles that reaction.
                            onReactionRequested?.let { toggle -> setOnClickListener { toggle(message, reaction.emojiKey) } }
                        },
                    )
                }
            }
        }

        /**
         * Single-line bold author name that opens the top row of a text group.
         */
        private fun buildAuthorInlineLabel(text: String): TextView {
            return TextView(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dpToPx(2)
                }
                setTextColor(itemView.context.getColor(R.color.nebula_directive))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTypeface(typeface, Typeface.BOLD)
                this.text = text
                maxLines = 1
            }
        }

        private fun buildSpacer(heightPx: Int): View {
            return View(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightPx,
                )
            }
        }

        /**
         * Only image attachments render here, and each is preceded by a 6dp spacer; in grouped
         * text the spacer follows the image instead.
         */
        private fun appendAttachments(
            message: ChatTimelineMessage,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
        ) {
            if (message.attachments.isEmpty()) return
            message.attachments.forEach { attachment ->
                if (attachment.kind == "image") {
                    messageLinesContainer.addView(buildSpacer(dpToPx(6)))
                    val imageView = buildImageAttachmentView(attachment)
                    bindMessageAction(imageView, message, onMessageActionRequested)
                    messageLinesContainer.addView(imageView)
                }
            }
        }

        /**
         * Fixed-size box filled by center crop; the preview URL is preferred over the full URL.
         */
        private fun buildImageAttachmentView(attachment: ChatAttachment): ImageView {
            val targetWidth = resolveImageAttachmentWidth()
            val targetHeight = resolveImageAttachmentHeight(attachment, targetWidth)

            return ImageView(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(targetWidth, targetHeight).apply {
                    bottomMargin = dpToPx(2)
                }
                adjustViewBounds = false
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                background = context.getDrawable(R.drawable.message_reply_background)
                load(attachment.previewUrl ?: attachment.url) {
                    crossfade(false)
                    placeholder(R.drawable.avatar_placeholder_background)
                    error(R.drawable.avatar_placeholder_background)
                    fallback(R.drawable.avatar_placeholder_background)
                }
            }
        }

        /**
         * 68% of the screen width, but at least 160dp. Example: a 1080px-wide screen gives 734px.
         */
        private fun resolveImageAttachmentWidth(): Int {
            val maxWidth = (itemView.resources.displayMetrics.widthPixels * 0.68f).toInt()
            return maxWidth.coerceAtLeast(dpToPx(160))
        }

        /**
         * Scales the source aspect ratio to the target width and clamps the result between 96dp
         * and 240dp. Example: a 734px target and a 1000×500 source give 367px before clamping.
         * Missing or non-positive dimensions give a fixed 180dp.
         */
        private fun resolveImageAttachmentHeight(attachment: ChatAttachment, targetWidth: Int): Int {
            val minHeight = dpToPx(96)
            val maxHeight = dpToPx(240)
            val sourceWidth = attachment.width ?: 0
            val sourceHeight = attachment.height ?: 0

            if (sourceWidth <= 0 || sourceHeight <= 0) {
                return dpToPx(180)
            }

            val scaledHeight = ((targetWidth.toFloat() / sourceWidth.toFloat()) * sourceHeight.toFloat()).toInt()
            return scaledHeight.coerceIn(minHeight, maxHeight)
        }

        /**
         * One italic line, ellipsized at the end and bound to the replying message's actions.
         */
        private fun buildReplyPreview(
            author: String,
            body: String,
            message: ChatTimelineMessage,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
        ): TextView {
            return TextView(itemView.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dpToPx(2)
                }
                setTextColor(context.getColor(R.color.nebula_text_muted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(typeface, Typeface.ITALIC)
                text = buildReplyPreviewText(author, body)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                bindMessageAction(this, message, onMessageActionRequested)
            }
        }

        /**
         * A blank or whitespace-only name falls back to a fixed label.
         */
        private fun formatReplyAuthor(author: String): String {
            val normalized = author.trim()
            return normalized.ifBlank { "игрок" }
        }

        /**
         * Collapses every whitespace run, newlines included, to one space so the preview fits on
         * one line. Example: author ' Alex ' and body 'hi\n\n there' give 'Alex: hi there'.
         */
        private fun buildReplyPreviewText(author: String, body: String): String {
            val cleanedBody = body
                .replace(Regex("\\s+"), " ")
                .trim()
            return "${formatReplyAuthor(author)}: $cleanedBody"
        }

        /**
         * Only non-text messages in gather channels qualify. Structured discordResult data is used
         * when it lists players. Otherwise the body must yield a players line, a star level from 1
         * to 12 and a points value; if any of these is missing, the result is null.
         */
        private fun parseCompactDiscordResult(message: ChatTimelineMessage): CompactDiscordResult? {
            if (!message.isGatherChannel() || message.messageType == "text") return null

            // With no players, return@let falls through to body parsing instead of returning.
            message.discordResult?.let { structured ->
                if (structured.players.isEmpty()) return@let
                // Example: players [A, B, C] give 'A +2', while exactly two players are both
                // listed.
                val playerName = when (structured.players.size) {
                    1 -> structured.players.first()
                    2 -> "${structured.players[0]}, ${structured.players[1]}"
                    else -> "${structured.players.first()} +${structured.players.size - 1}"
                }
                // Groups digits by Russian-locale rules whatever the device locale is.
                val score = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
                    .format(structured.scoreDelta)
                // A '#number' in the body becomes the match number; its presence marks the result
                // automatic and adds the number to the header.
                val matchNumber = extractDiscordMatchNumber(message.body)
                return CompactDiscordResult(
                    headerLabel = buildDiscordHeaderLabel(structured.redStarLevel, matchNumber),
                    playerName = playerName,
                    scoreLabel = "+$score",
                    avatarUrl = message.authorAvatarUrl,
                    isAutomatic = matchNumber != null,
                )
            }

            val body = message.body
            // Case-insensitive and per line: 'Player:' or 'Players:' followed by names, keeping
            // everything after the colon up to the line end.
            val playersLine = Regex("(?im)^Players?\\s*:\\s*(.+)$").find(body)?.groupValues?.getOrNull(1)?.substringBefore("\n")?.trim().orEmpty()
            if (playersLine.isBlank()) return null

            // First tries a line holding only a level label and number, such as 'RS: 11'. Failing
            // that, it takes an 'RS' or 'КЗ' token followed by a number anywhere in the body, such
            // as 'RS-7'.
            val redStarLevel = Regex("(?im)^(?:Star level|RS|КЗ)\\s*:?\\s*(1[0-2]|[1-9])$")
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?: Regex("\\b(?:RS|КЗ)[\\s-]*(1[0-2]|[1-9])\\b", RegexOption.IGNORE_CASE)
                    .find(body)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
            if (redStarLevel == null) return null

            // Prefers an 'Event points:' line. Otherwise it takes a plus sign, at least two digit
            // or separator characters and 'оч'. Either way extractPositiveNumber keeps only the
            // digits, so '+12,500' gives 12500.
            val eventPoints = Regex("(?im)^Event points\\s*:\\s*([+\\d\\s.,]+)$")
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?.let(::extractPositiveNumber)
                ?: Regex("(?i)\\+([\\d\\s.,]{2,})\\s*оч")
                    .find(body)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.let(::extractPositiveNumber)
            if (eventPoints == null) return null

            // Names are split on commas and blank entries dropped, so a line of only commas gives
            // null.
            val players = playersLine.split(",").map { it.trim() }.filter { it.isNotBlank() }
            if (players.isEmpty()) return null
            val playerName = when (players.size) {
                1 -> players.first()
                2 -> "${players[0]}, ${players[1]}"
                else -> "${players.first()} +${players.size - 1}"
            }
            val score = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
                .format(eventPoints)
            val matchNumber = extractDiscordMatchNumber(body)

            return CompactDiscordResult(
                headerLabel = buildDiscordHeaderLabel(redStarLevel, matchNumber),
                playerName = playerName,
                scoreLabel = "+$score",
                avatarUrl = message.authorAvatarUrl,
                isAutomatic = matchNumber != null,
            )
        }

        /**
         * The first '#' followed by digits anywhere in the body, so '# 42' gives 42; digits too
         * long for an Int give null.
         */
        private fun extractDiscordMatchNumber(body: String): Int? =
            Regex("(?i)#\\s*(\\d+)").find(body)?.groupValues?.getOrNull(1)?.toIntOrNull()

        /**
         * Example: level 7 and match 42 give 'КЗ-7 / 42'; without a match number, just 'КЗ-7'.
         */
        private fun buildDiscordHeaderLabel(redStarLevel: Int, matchNumber: Int?): String {
            return if (matchNumber != null) {
                "КЗ-$redStarLevel / $matchNumber"
            } else {
                "КЗ-$redStarLevel"
            }
        }

        /**
         * Drops every non-digit, so the sign, spaces and separators vanish: '+1 200' gives 1200. A
         * string with no digits, or one larger than a Long, gives null.
         */
        private fun extractPositiveNumber(raw: String): Long? =
            raw.filter { it.isDigit() }
                .takeIf { it.isNotBlank() }
                ?.toLongOrNull()

        /**
         * Tap and long press both call the same handler with the view as anchor. The long press
         * returns true, so it is consumed and no tap follows. With no handler, both listeners are
         * cleared so a recycled view keeps none.
         */
        private fun bindMessageAction(
            view: View,
            message: ChatTimelineMessage,
            onMessageActionRequested: ((View, ChatTimelineMessage) -> Unit)?,
        ) {
            if (onMessageActionRequested == null) {
                view.setOnClickListener(null)
                view.setOnLongClickListener(null)
                return
            }
            view.isClickable = true
            view.isLongClickable = true
            view.setOnClickListener { onMessageActionRequested(view, message) }
            view.setOnLongClickListener {
                onMessageActionRequested(view, message)
                true
            }
        }

        /**
         * The result is truncated toward zero, so 1dp at density 1.5 gives 1px.
         */
        private fun dpToPx(valueDp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                valueDp.toFloat(),
                itemView.resources.displayMetrics,
            ).toInt()
        }

        /**
         * Order matters: a parseable match result outranks the message type, and assured
         * broadcasts about the white star become TASK before the broadcast rule applies. Text
         * never becomes a match result, because parseCompactDiscordResult rejects it first.
         */
        private fun resolveVisualRole(message: ChatTimelineMessage): VisualRole = when {
            parseCompactDiscordResult(message) != null -> VisualRole.DISCORD_RESULT
            message.messageType == "text" -> VisualRole.TEXT
            message.messageType == "queue_card" -> VisualRole.QUEUE
            message.systemSource == "assured_broadcast" && isWhiteStarMessage(message) -> VisualRole.TASK
            message.systemSource == "assured_broadcast" || message.systemSource == "command_order" || message.messageType == "event_ping" || message.messageType == "officer_digest" -> VisualRole.BROADCAST
            else -> VisualRole.SYSTEM
        }

        private fun isCommandOrderMessage(message: ChatTimelineMessage): Boolean =
            message.systemSource == "command_order"

        /**
         * Matches on slug substrings or a title prefix, all lowercased with the root locale.
         */
        private fun isWhiteStarMessage(message: ChatTimelineMessage): Boolean {
            val slug = message.channelSlug.lowercase(Locale.ROOT)
            val systemTitle = message.systemTitle?.lowercase(Locale.ROOT).orEmpty()
            return slug.contains("white") || slug.contains("bz") || systemTitle.startsWith("бз-")
        }

        /**
         * The system title if set; otherwise the first paragraph of the body, up to the first
         * blank line. Example: body 'Raid\n\nStart at 9' gives 'Raid'.
         */
        private fun resolveCardTitle(message: ChatTimelineMessage): String? {
            if (message.deleted) return null
            val systemTitle = message.systemTitle
            if (!systemTitle.isNullOrBlank()) {
                return systemTitle
            }
            val firstBlock = message.body.substringBefore("\n\n").trim()
            return firstBlock.takeIf { it.isNotBlank() }
        }

        /**
         * Strips the title paragraph so it is not shown twice: with title 'Raid', the body
         * 'Raid\n\nStart at 9' becomes 'Start at 9'. A body that does not begin with the title
         * paragraph stays whole, and an empty result falls back to the full body.
         */
        private fun resolveCardBody(message: ChatTimelineMessage, title: String?): String {
            if (message.deleted) return message.body
            val normalizedBody = message.body.trim()
            if (title.isNullOrBlank()) return normalizedBody

            val prefix = "$title\n\n"
            return normalizedBody.removePrefix(prefix).ifBlank { normalizedBody }
        }
    }
}
