/*
 * Stores one channel's chat timeline per channel id as a JSON string in a private
 * SharedPreferences file, and reads it back. saveTimeline turns the channel header, the hasMore
 * flag and the trimmed message list into a JSONObject. Each message brings its attachments,
 * reactions, result and queue card with it. loadTimeline rebuilds the same shape field by field.
 * Both sides share cacheKey and the key names, so a key renamed or added on one side must be
 * matched on the other. Loading returns null when nothing is stored for the channel or the stored
 * JSON cannot be read into the required fields.
 */
package com.fenriza.notify.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: every saved timeline lives in the preferences file named by
 * PREFS_NAME, as one string per channel.
 */
object ChatCacheStore {
    private const val PREFS_NAME = "nebula_chat_cache"
    /**
     * Joined to the channel id by cacheKey, so changing it leaves every entry written under the
     * old prefix unreachable.
     */
    private const val KEY_PREFIX = "timeline:"
    /**
     * Applied only by takeLast in saveTimeline. loadTimeline does not enforce it, so changing it
     * affects only later saves.
     */
    private const val MAX_MESSAGES_PER_CHANNEL = 20

    /**
     * Writes the whole entry for the channel in one string, so each save replaces the previous
     * timeline for that channel id rather than merging with it.
     */
    fun saveTimeline(context: Context, timeline: ChatTimeline) {
        val channel = timeline.channel
        // org.json's put with a null value removes the key instead of storing JSON null. Any
        // nullable field that is null, such as authorAvatarUrl or queueCard, is therefore left
        // out, and loadTimeline reads such gaps back through has/isNull checks and opt* defaults.
        val root = JSONObject()
            .put(
                "channel",
                JSONObject()
                    .put("id", channel.id)
                    .put("slug", channel.slug)
                    .put("title", channel.title)
                    .put("kind", channel.kind)
                    .put("visibility", channel.visibility)
                    .put("slowModeSeconds", channel.slowModeSeconds),
            )
            .put("hasMore", timeline.hasMore)
        // With 35 messages, the first 15 are dropped and the final 20 are stored in their existing
        // order. With 20 or fewer, all are kept.
        val messagesArray = JSONArray()
        // Only the newest messages of the channel are cached.
        timeline.messages.takeLast(MAX_MESSAGES_PER_CHANNEL).forEach { message ->
            messagesArray.put(
                JSONObject()
                    .put("id", message.id)
                    .put("channelSlug", message.channelSlug)
                    .put("channelTitle", message.channelTitle)
                    .put("authorParticipantId", message.authorParticipantId)
                    .put("authorDisplayName", message.authorDisplayName)
                    .put("authorAvatarUrl", message.authorAvatarUrl)
                    .put("messageType", message.messageType)
                    .put("body", message.body)
                    .put("systemSource", message.systemSource)
                    .put("systemTitle", message.systemTitle)
                    .put("systemPriority", message.systemPriority)
                    .put(
                        "attachments",
                        JSONArray().apply {
                            // Attachments keep their list order. A null previewUrl, width or
                            // height leaves that key out of the attachment object.
                            message.attachments.forEach { attachment ->
                                put(
                                    JSONObject()
                                        .put("kind", attachment.kind)
                                        .put("url", attachment.url)
                                        .put("previewUrl", attachment.previewUrl)
                                        .put("fileName", attachment.fileName)
                                        .put("contentType", attachment.contentType)
                                        .put("width", attachment.width)
                                        .put("height", attachment.height),
                                )
                            }
                        },
                    )
                    .put(
                        "reactions",
                        JSONArray().apply {
                            message.reactions.forEach { reaction ->
                                put(
                                    JSONObject()
                                        .put("emojiKey", reaction.emojiKey)
                                        .put("count", reaction.count)
                                        .put("reactedByViewer", reaction.reactedByViewer)
                                        .put(
                                            "reactedByDisplayNames",
                                            JSONArray().apply {
                                                // Display names are stored as a plain JSON array of
                                                // strings.
                                                reaction.reactedByDisplayNames.forEach { put(it) }
                                            },
                                        ),
                                )
                            }
                        },
                    )
                    .put(
                        "discordResult",
                        message.discordResult?.let { result ->
                            JSONObject()
                                .put(
                                    "players",
                                    JSONArray().apply {
                                        result.players.forEach { put(it) }
                                    },
                                )
                                .put("redStarLevel", result.redStarLevel)
                                .put("scoreDelta", result.scoreDelta)
                                .put("mode", result.mode)
                        },
                    )
                    .put(
                        "queueCard",
                        message.queueCard?.let { card ->
                            JSONObject()
                                .put("createdByParticipantId", card.createdByParticipantId)
                                .put("createdByDisplayName", card.createdByDisplayName)
                                .put("createdByAvatarUrl", card.createdByAvatarUrl)
                                .put("redStarLevel", card.redStarLevel)
                                .put("status", card.status)
                                .put("expiresAt", card.expiresAt)
                                .put(
                                    "slots",
                                    JSONArray().apply {
                                        // Each slot carries its own slotIndex, so the loader reads
                                        // the stored index rather than relying only on array
                                        // position.
                                        card.slots.forEach { slot ->
                                            put(
                                                JSONObject()
                                                    .put("slotIndex", slot.slotIndex)
                                                    .put("participantId", slot.participantId)
                                                    .put("displayName", slot.displayName)
                                                    .put("avatarUrl", slot.avatarUrl),
                                            )
                                        }
                                    },
                                )
                                .put("joinedSlotIndex", card.joinedSlotIndex)
                                .put("startedAt", card.startedAt)
                                .put("startedByParticipantId", card.startedByParticipantId)
                                .put("startedByDisplayName", card.startedByDisplayName)
                                .put("canJoin", card.canJoin)
                                .put("canStart", card.canStart)
                                .put("canReset", card.canReset)
                                .put("canClose", card.canClose)
                                .put("canManage", card.canManage)
                        },
                    )
                    .put("replyToMessageId", message.replyToMessageId)
                    .put("replyToBody", message.replyToBody)
                    .put("replyToAuthorDisplayName", message.replyToAuthorDisplayName)
                    .put("deleted", message.deleted)
                    .put("canDelete", message.canDelete)
                    .put("pinned", message.pinned)
                    .put("createdAt", message.createdAt)
                    .put("editedAt", message.editedAt),
            )
        }
        root.put("messages", messagesArray)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the call does not block on file I/O.
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(cacheKey(channel.id), root.toString())
            .apply()
    }

    /**
     * Returns null when no entry exists for channelId, or when the stored JSON cannot be parsed or
     * lacks a required key.
     */
    fun loadTimeline(context: Context, channelId: String): ChatTimeline? {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(cacheKey(channelId), null)
            ?: return null

        // runCatching turns any JSONException from a missing required key into a null result. One
        // bad message therefore discards the whole cached timeline, not just that message.
        return runCatching {
            val root = JSONObject(raw)
            val channelJson = root.getJSONObject("channel")
            val messages = mutableListOf<ChatTimelineMessage>()
            // A missing messages array gives a timeline with zero messages instead of a failure.
            val messagesArray = root.optJSONArray("messages") ?: JSONArray()
            for (index in 0 until messagesArray.length()) {
                val messageJson = messagesArray.getJSONObject(index)
                // id, channelSlug, channelTitle, messageType, body and createdAt go through
                // getString and throw if absent. The other fields use opt* calls or
                // optStringOrNull and fall back to null or false.
                messages += ChatTimelineMessage(
                    id = messageJson.getString("id"),
                    channelSlug = messageJson.getString("channelSlug"),
                    channelTitle = messageJson.getString("channelTitle"),
                    authorParticipantId = messageJson.optStringOrNull("authorParticipantId"),
                    authorDisplayName = messageJson.optStringOrNull("authorDisplayName"),
                    authorAvatarUrl = messageJson.optStringOrNull("authorAvatarUrl"),
                    messageType = messageJson.getString("messageType"),
                    body = messageJson.getString("body"),
                    systemSource = messageJson.optStringOrNull("systemSource"),
                    systemTitle = messageJson.optStringOrNull("systemTitle"),
                    systemPriority = messageJson.optStringOrNull("systemPriority"),
                    attachments = parseChatAttachments(messageJson.optJSONArray("attachments")),
                    discordResult = messageJson.optJSONObject("discordResult")?.let(::parseDiscordResult),
                    queueCard = messageJson.optJSONObject("queueCard")?.let { queueJson ->
                        ChatQueueCard(
                            createdByParticipantId = queueJson.getString("createdByParticipantId"),
                            createdByDisplayName = queueJson.getString("createdByDisplayName"),
                            createdByAvatarUrl = queueJson.optStringOrNull("createdByAvatarUrl"),
                            redStarLevel = queueJson.optInt("redStarLevel", 7),
                            status = queueJson.getString("status"),
                            expiresAt = queueJson.optStringOrNull("expiresAt"),
                            slots = buildList {
                                // A queue card stored without slots loads with an empty slot list.
                                val slotsArray = queueJson.optJSONArray("slots") ?: JSONArray()
                                for (slotIndex in 0 until slotsArray.length()) {
                                    val slotJson = slotsArray.getJSONObject(slotIndex)
                                    // slotIndex falls back to the slot's array position, so a
                                    // third slot stored without the key gets 2.
                                    add(
                                        ChatQueueSlot(
                                            slotIndex = slotJson.optInt("slotIndex", slotIndex),
                                            participantId = slotJson.optStringOrNull("participantId"),
                                            displayName = slotJson.optStringOrNull("displayName"),
                                            avatarUrl = slotJson.optStringOrNull("avatarUrl"),
                                        ),
                                    )
                                }
                            },
                            joinedSlotIndex = if (queueJson.has("joinedSlotIndex") && !queueJson.isNull("joinedSlotIndex")) {
                                // The has/isNull guard is needed because optInt alone would turn a
                                // missing key into 0, which could not be told apart from a real
                                // index 0.
                                queueJson.optInt("joinedSlotIndex")
                            } else {
                                // A null joinedSlotIndex was left out by put during saving, so it
                                // lands here.
                                null
                            },
                            startedAt = queueJson.optStringOrNull("startedAt"),
                            startedByParticipantId = queueJson.optStringOrNull("startedByParticipantId"),
                            startedByDisplayName = queueJson.optStringOrNull("startedByDisplayName"),
                            canJoin = queueJson.optBoolean("canJoin", false),
                            canStart = queueJson.optBoolean("canStart", false),
                            canReset = queueJson.optBoolean("canReset", false),
                            canClose = queueJson.optBoolean("canClose", false),
                            canManage = queueJson.optBoolean("canManage", false),
                        )
                    },
                    replyToMessageId = messageJson.optStringOrNull("replyToMessageId"),
                    replyToBody = messageJson.optStringOrNull("replyToBody"),
                    replyToAuthorDisplayName = messageJson.optStringOrNull("replyToAuthorDisplayName"),
                    deleted = messageJson.optBoolean("deleted", false),
                    canDelete = messageJson.optBoolean("canDelete", false),
                    pinned = messageJson.optBoolean("pinned", false),
                    reactions = parseChatReactions(messageJson.optJSONArray("reactions")),
                    createdAt = messageJson.getString("createdAt"),
                    editedAt = messageJson.optStringOrNull("editedAt"),
                )
            }

            // Every channel field except slowModeSeconds is required. slowModeSeconds defaults to
            // 0 and hasMore to false.
            ChatTimeline(
                channel = ChatChannelDetail(
                    id = channelJson.getString("id"),
                    slug = channelJson.getString("slug"),
                    title = channelJson.getString("title"),
                    kind = channelJson.getString("kind"),
                    visibility = channelJson.getString("visibility"),
                    slowModeSeconds = channelJson.optInt("slowModeSeconds", 0),
                ),
                messages = messages,
                hasMore = root.optBoolean("hasMore", false),
            )
        }.getOrNull()
    }

    /**
     * Builds the per-channel key: channel id abc becomes timeline:abc.
     */
    private fun cacheKey(channelId: String) = "$KEY_PREFIX$channelId"

    /**
     * Treats an absent key, a JSON null and a blank or whitespace-only string alike as null, and
     * trims any other value, so "  hi " reads back as "hi". A non-string value comes back in its
     * string form through optString.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().ifBlank { null }
    }
}
