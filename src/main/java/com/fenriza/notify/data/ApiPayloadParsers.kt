/*
 * Turns decoded JSON response bodies into the app's data models, with one top-level parser per
 * response shape and nested parsers for shared pieces such as attachments, reactions, queue cards,
 * queue requests and battlefield nodes. Required fields are read with getString, getJSONObject or
 * getJSONArray, which throw JSONException when the key is missing, so one absent required field
 * fails the whole parse. Optional fields use opt* calls with explicit defaults, or the three
 * private helpers, which turn missing or null values into Kotlin null. Array parsers differ on bad
 * entries: some skip non-object items, others throw on them. The functions keep no state, so they
 * can be called in any order.
 */
package com.fenriza.notify.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the chat start-up snapshot from three required objects (viewer, inbox, delivery) and a
 * required spaces array. Channels from all spaces are flattened into one list in array order, each
 * tagged with its space's title. For example, two spaces with two channels each give four
 * channels, and the first two carry the first space's title.
 */
@Throws(JSONException::class)
internal fun parseChatBootstrap(payload: JSONObject): ChatBootstrap {
    val viewer = payload.getJSONObject("viewer")
    val inbox = payload.getJSONObject("inbox")
    val delivery = payload.getJSONObject("delivery")
    val channels = mutableListOf<ChatChannel>()
    val spaces = payload.getJSONArray("spaces")
    // A space with an empty channels array adds nothing, but its title is still required because
    // getString runs before the inner loop.
    for (spaceIndex in 0 until spaces.length()) {
        val space = spaces.getJSONObject(spaceIndex)
        val spaceTitle = space.getString("title")
        val spaceChannels = space.getJSONArray("channels")
        for (channelIndex in 0 until spaceChannels.length()) {
            // getJSONObject throws if an entry is not an object, so one malformed channel aborts
            // the whole bootstrap instead of being skipped.
            val channel = spaceChannels.getJSONObject(channelIndex)
            channels.add(
                ChatChannel(
                    id = channel.getString("id"),
                    spaceTitle = spaceTitle,
                    slug = channel.getString("slug"),
                    title = channel.getString("title"),
                    kind = channel.getString("kind"),
                    visibility = channel.getString("visibility"),
                    subscribed = channel.optBoolean("subscribed", false),
                    unreadCount = channel.optInt("unreadCount", 0),
                    mentionUnreadCount = channel.optInt("mentionUnreadCount", 0),
                    latestMessagePreview = channel.optStringOrNull("latestMessagePreview"),
                    latestMessageAt = channel.optStringOrNull("latestMessageAt"),
                    muted = channel.optBoolean("muted", false)
                )
            )
        }
    }

    // The counters default to 0 when absent, so a payload without inbox counts still parses as
    // long as the inbox object itself exists.
    return ChatBootstrap(
        viewerParticipantId = viewer.getString("participantId"),
        viewerDisplayName = viewer.getString("displayName"),
        viewerRole = viewer.getString("role"),
        viewerAvatarUrl = viewer.optStringOrNull("avatarUrl"),
        viewerChatAvatarUrl = viewer.optStringOrNull("chatAvatarUrl"),
        seasonTitle = viewer.getString("seasonTitle"),
        totalUnreadCount = inbox.optInt("totalUnreadCount", 0),
        mentionUnreadCount = inbox.optInt("mentionUnreadCount", 0),
        awaitingAckCount = delivery.optInt("awaitingAck", 0),
        escalationDueCount = delivery.optInt("escalationDue", 0),
        channels = channels
    )
}

/**
 * Parses one channel's page of messages. Messages keep server order, and hasMore defaults to
 * false, so a payload without it reads as the last page.
 */
@Throws(JSONException::class)
internal fun parseChatTimeline(payload: JSONObject): ChatTimeline {
    // The channel object is required, and slowModeSeconds defaults to 0 when absent.
    val channel = payload.getJSONObject("channel")
    val messages = payload.getJSONArray("messages")
    val parsedMessages = buildList {
        for (index in 0 until messages.length()) {
            // Each message goes through parseTimelineMessage, so any message missing a required
            // field such as id, body or createdAt fails the whole timeline.
            add(parseTimelineMessage(messages.getJSONObject(index)))
        }
    }
    return ChatTimeline(
        channel = ChatChannelDetail(
            id = channel.getString("id"),
            slug = channel.getString("slug"),
            title = channel.getString("title"),
            kind = channel.getString("kind"),
            visibility = channel.getString("visibility"),
            slowModeSeconds = channel.optInt("slowModeSeconds", 0)
        ),
        messages = parsedMessages,
        hasMore = payload.optBoolean("hasMore", false)
    )
}

/**
 * Only the channel id and title are read from a post response, and both are required.
 */
@Throws(JSONException::class)
internal fun parsePostedMessage(payload: JSONObject): ChatPostedMessage {
    return ChatPostedMessage(
        channelId = payload.getString("channelId"),
        channelTitle = payload.getString("channelTitle")
    )
}

/**
 * id, channelSlug, channelTitle, messageType, body and createdAt are required, while author,
 * system, reply and edit fields become null when missing or blank. The nested parts are optional:
 * a missing attachments or reactions array gives an empty list, and a missing result or queue-card
 * object gives null.
 */
@Throws(JSONException::class)
internal fun parseTimelineMessage(message: JSONObject): ChatTimelineMessage {
    return ChatTimelineMessage(
        id = message.getString("id"),
        channelSlug = message.getString("channelSlug"),
        channelTitle = message.getString("channelTitle"),
        authorParticipantId = message.optStringOrNull("authorParticipantId"),
        authorDisplayName = message.optStringOrNull("authorDisplayName"),
        authorAvatarUrl = message.optStringOrNull("authorAvatarUrl"),
        messageType = message.getString("messageType"),
        body = message.getString("body"),
        systemSource = message.optStringOrNull("systemSource"),
        systemTitle = message.optStringOrNull("systemTitle"),
        systemPriority = message.optStringOrNull("systemPriority"),
        attachments = parseChatAttachments(message.optJSONArray("attachments")),
        discordResult = message.optJSONObject("discordResult")?.let(::parseDiscordResult),
        queueCard = message.optJSONObject("queueCard")?.let(::parseQueueCard),
        replyToMessageId = message.optStringOrNull("replyToMessageId"),
        replyToBody = message.optStringOrNull("replyToBody"),
        replyToAuthorDisplayName = message.optStringOrNull("replyToAuthorDisplayName"),
        deleted = message.optBoolean("deleted", false),
        canDelete = message.optBoolean("canDelete", false),
        pinned = message.optBoolean("pinned", false),
        reactions = parseChatReactions(message.optJSONArray("reactions")),
        createdAt = message.getString("createdAt"),
        editedAt = message.optStringOrNull("editedAt")
    )
}

/**
 * The attachment object is required, and notes falls back to an empty string rather than null.
 */
@Throws(JSONException::class)
internal fun parseChatUploadResult(payload: JSONObject): ChatUploadResult {
    return ChatUploadResult(
        attachment = parseChatAttachment(payload.getJSONObject("attachment")),
        notes = payload.optString("notes", "")
    )
}

/**
 * Only url is required. kind defaults to image, and width and height stay null when absent instead
 * of falling to 0.
 */
@Throws(JSONException::class)
internal fun parseChatAttachment(payload: JSONObject): ChatAttachment {
    return ChatAttachment(
        kind = payload.optString("kind", "image"),
        url = payload.getString("url"),
        previewUrl = payload.optStringOrNull("previewUrl"),
        fileName = payload.optStringOrNull("fileName"),
        contentType = payload.optStringOrNull("contentType"),
        width = payload.optNullableInt("width"),
        height = payload.optNullableInt("height")
    )
}

/**
 * A null array yields an empty list, and entries that are not objects are skipped because
 * optJSONObject returns null for them. An object entry without url still throws through
 * parseChatAttachment.
 */
internal fun parseChatAttachments(payload: JSONArray?): List<ChatAttachment> {
    if (payload == null) return emptyList()
    return buildList {
        for (index in 0 until payload.length()) {
            payload.optJSONObject(index)?.let { item ->
                add(parseChatAttachment(item))
            }
        }
    }
}

/**
 * Reacting names are trimmed and blank entries are dropped, so [" a ", "", "  "] becomes ["a"]. A
 * missing names array is treated as empty.
 */
internal fun parseChatReaction(payload: JSONObject): ChatReaction {
    val reactedByDisplayNames = buildList {
        val array = payload.optJSONArray("reactedByDisplayNames") ?: JSONArray()
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
        }
    }
    // emojiKey defaults to an empty string and count to 0. parseChatReactions relies on these
    // defaults to recognise incomplete reactions and drop them.
    return ChatReaction(
        emojiKey = payload.optString("emojiKey", ""),
        count = payload.optInt("count", 0),
        reactedByViewer = payload.optBoolean("reactedByViewer", false),
        reactedByDisplayNames = reactedByDisplayNames
    )
}

/**
 * Keeps only reactions with a non-blank emojiKey and a positive count, and skips non-object
 * entries via continue. For example, {emojiKey: "x", count: 0} and an entry without emojiKey are
 * both dropped, while {emojiKey: "x", count: 2} is kept.
 */
internal fun parseChatReactions(payload: JSONArray?): List<ChatReaction> {
    if (payload == null) return emptyList()
    return buildList {
        for (index in 0 until payload.length()) {
            val reaction = payload.optJSONObject(index)?.let(::parseChatReaction) ?: continue
            if (reaction.emojiKey.isNotBlank() && reaction.count > 0) {
                add(reaction)
            }
        }
    }
}

/**
 * Player names are trimmed and blanks are removed, and a missing players array gives an empty
 * list. scoreDelta is read as a Long rather than an Int, and mode is null when absent.
 */
internal fun parseDiscordResult(payload: JSONObject): ChatDiscordResult {
    val players = buildList {
        val playersArray = payload.optJSONArray("players")
        if (playersArray != null) {
            for (index in 0 until playersArray.length()) {
                val name = playersArray.optString(index).trim()
                if (name.isNotBlank()) {
                    add(name)
                }
            }
        }
    }

    return ChatDiscordResult(
        players = players,
        redStarLevel = payload.optInt("redStarLevel", 0),
        scoreDelta = payload.optLong("scoreDelta", 0L),
        mode = payload.optStringOrNull("mode")
    )
}

/**
 * The creator id, creator name and status are required. redStarLevel defaults to 7 here, while the
 * other parsers in this file default it to 0.
 */
@Throws(JSONException::class)
internal fun parseQueueCard(payload: JSONObject): ChatQueueCard {
    return ChatQueueCard(
        createdByParticipantId = payload.getString("createdByParticipantId"),
        createdByDisplayName = payload.getString("createdByDisplayName"),
        createdByAvatarUrl = payload.optStringOrNull("createdByAvatarUrl"),
        redStarLevel = payload.optInt("redStarLevel", 7),
        status = payload.getString("status"),
        expiresAt = payload.optStringOrNull("expiresAt"),
        slots = buildList {
            // A missing slots array gives an empty list, but a non-object slot throws because
            // getJSONObject is used, unlike the skipping in parseChatAttachments.
            val slots = payload.optJSONArray("slots")
            if (slots != null) {
                for (index in 0 until slots.length()) {
                    val slot = slots.getJSONObject(index)
                    // slotIndex falls back to the slot's position in the array, so a third slot
                    // without slotIndex gets 2. The participant fields are null when the slot
                    // lacks them.
                    add(
                        ChatQueueSlot(
                            slotIndex = slot.optInt("slotIndex", index),
                            participantId = slot.optStringOrNull("participantId"),
                            displayName = slot.optStringOrNull("displayName"),
                            avatarUrl = slot.optStringOrNull("avatarUrl")
                        )
                    )
                }
            }
        },
        joinedSlotIndex = payload.optNullableInt("joinedSlotIndex"),
        startedAt = payload.optStringOrNull("startedAt"),
        startedByParticipantId = payload.optStringOrNull("startedByParticipantId"),
        startedByDisplayName = payload.optStringOrNull("startedByDisplayName"),
        canJoin = payload.optBoolean("canJoin", false),
        canStart = payload.optBoolean("canStart", false),
        canReset = payload.optBoolean("canReset", false),
        canClose = payload.optBoolean("canClose", false),
        canManage = payload.optBoolean("canManage", false)
    )
}

/**
 * Builds a de-duplicated, name-sorted participant list from the required leaderboard array.
 * Entries whose participantId or displayName is missing or blank after trimming are dropped.
 */
@Throws(JSONException::class)
internal fun parsePilotDirectory(payload: JSONObject): List<PilotDirectoryEntry> {
    val leaderboard = payload.getJSONArray("leaderboard")
    // Keeps the first entry seen for each participant.
    val uniqueEntries = linkedMapOf<String, PilotDirectoryEntry>()
    for (index in 0 until leaderboard.length()) {
        val entry = leaderboard.getJSONObject(index)
        // orEmpty turns a missing value into an empty string, so the blank check below rejects it
        // instead of a null slipping through.
        val participantId = entry.optStringOrNull("participantId").orEmpty().trim()
        val displayName = entry.optStringOrNull("displayName").orEmpty().trim()
        if (participantId.isNotBlank() && displayName.isNotBlank()) {
            // Because of putIfAbsent, a later row with the same participantId is ignored even if
            // its displayName differs. For example, the rows (p1, Zeta) and (p1, Alpha) keep Zeta.
            uniqueEntries.putIfAbsent(
                participantId,
                PilotDirectoryEntry(
                    participantId = participantId,
                    displayName = displayName
                )
            )
        }
    }
    // Sorting uses lower-cased names with Locale.ROOT, so the order does not shift with the device
    // locale. sortedBy is stable, so names that are equal ignoring case keep their leaderboard
    // order.
    return uniqueEntries.values.sortedBy { it.displayName.lowercase(Locale.ROOT) }
}

/**
 * channelId is required, and acknowledgedTargets defaults to 0 when absent.
 */
@Throws(JSONException::class)
internal fun parseReadReceipt(payload: JSONObject): ChatReadReceipt {
    return ChatReadReceipt(
        channelId = payload.getString("channelId"),
        acknowledgedTargets = payload.optInt("acknowledgedTargets", 0)
    )
}

/**
 * The channel id, channel title and title are required, and deliveryTargets defaults to 0.
 */
@Throws(JSONException::class)
internal fun parseBroadcastResult(payload: JSONObject): ChatBroadcastResult {
    return ChatBroadcastResult(
        channelId = payload.getString("channelId"),
        channelTitle = payload.getString("channelTitle"),
        title = payload.getString("title"),
        deliveryTargets = payload.optInt("deliveryTargets", 0)
    )
}

/**
 * Several model fields read keys with different names: target comes from launchTarget, and
 * directParticipantId and directDisplayName come from targetParticipantId and targetDisplayName.
 * Publish, cancel and failure details are null until present, and attemptCount defaults to 0.
 */
@Throws(JSONException::class)
internal fun parseCommandOrder(payload: JSONObject): ChatCommandOrder {
    return ChatCommandOrder(
        id = payload.getString("id"),
        title = payload.getString("title"),
        body = payload.getString("body"),
        target = payload.getString("launchTarget"),
        targetChannelId = payload.optStringOrNull("targetChannelId"),
        targetChannelTitle = payload.optStringOrNull("targetChannelTitle"),
        directParticipantId = payload.optStringOrNull("targetParticipantId"),
        directDisplayName = payload.optStringOrNull("targetDisplayName"),
        audienceId = payload.optStringOrNull("audienceId"),
        audienceTitle = payload.optStringOrNull("audienceTitle"),
        tone = payload.getString("tone"),
        origin = payload.getString("origin"),
        attachments = parseChatAttachments(payload.optJSONArray("attachments")),
        scheduledFor = payload.getString("scheduledFor"),
        status = payload.getString("status"),
        publishedMessageId = payload.optStringOrNull("publishedMessageId"),
        publishedChannelId = payload.optStringOrNull("publishedChannelId"),
        publishedChannelTitle = payload.optStringOrNull("publishedChannelTitle"),
        publishedAt = payload.optStringOrNull("publishedAt"),
        cancelledAt = payload.optStringOrNull("cancelledAt"),
        failedAt = payload.optStringOrNull("failedAt"),
        lastAttemptAt = payload.optStringOrNull("lastAttemptAt"),
        failureReason = payload.optStringOrNull("failureReason"),
        attemptCount = payload.optInt("attemptCount", 0),
        createdAt = payload.getString("createdAt"),
        updatedAt = payload.getString("updatedAt")
    )
}

/**
 * orderId, status and updatedAt are required. The message and channel fields are null when absent,
 * and notes defaults to an empty string.
 */
@Throws(JSONException::class)
internal fun parseCommandOrderMutationResult(payload: JSONObject): ChatCommandOrderMutationResult {
    return ChatCommandOrderMutationResult(
        orderId = payload.getString("orderId"),
        status = payload.getString("status"),
        updatedAt = payload.getString("updatedAt"),
        messageId = payload.optStringOrNull("messageId"),
        channelId = payload.optStringOrNull("channelId"),
        channelTitle = payload.optStringOrNull("channelTitle"),
        notes = payload.optString("notes", "")
    )
}

/**
 * subscribed defaults to false when absent, so a response without it reads as unsubscribed.
 */
@Throws(JSONException::class)
internal fun parseChannelSubscriptionResult(payload: JSONObject): ChatChannelSubscriptionResult {
    return ChatChannelSubscriptionResult(
        channelId = payload.getString("channelId"),
        channelTitle = payload.getString("channelTitle"),
        subscribed = payload.optBoolean("subscribed", false),
        updatedAt = payload.getString("updatedAt"),
        notes = payload.optString("notes", "")
    )
}

/**
 * Does not throw on a missing profile object: both avatar URLs then become null through the safe
 * calls, and notes defaults to an empty string.
 */
internal fun parseProfileAvatarSettingsResult(payload: JSONObject): ProfileAvatarSettingsResult {
    val profile = payload.optJSONObject("profile")
    return ProfileAvatarSettingsResult(
        avatarUrl = profile?.optStringOrNull("avatarUrl"),
        chatAvatarUrl = profile?.optStringOrNull("chatAvatarUrl"),
        notes = payload.optString("notes", "")
    )
}

/**
 * importId and seasonId are required. acceptedSnapshots defaults to 0, and latestCapturedAt is
 * null when absent.
 */
@Throws(JSONException::class)
internal fun parseManualScoreImportResult(payload: JSONObject): ManualScoreImportResult {
    return ManualScoreImportResult(
        importId = payload.getString("importId"),
        seasonId = payload.getString("seasonId"),
        acceptedSnapshots = payload.optInt("acceptedSnapshots", 0),
        latestCapturedAt = payload.optStringOrNull("latestCapturedAt"),
        notes = payload.optString("notes", "")
    )
}

/**
 * Used by parseRsQueueOverview for both the active request and each recent request, and by
 * parseRsQueueActionResult. id, seasonId, participantId, displayName, status and createdAt are
 * required, while note and matchedAt are null until present.
 */
@Throws(JSONException::class)
internal fun parseRsQueueRequest(payload: JSONObject): RsQueueRequest {
    return RsQueueRequest(
        id = payload.getString("id"),
        seasonId = payload.getString("seasonId"),
        participantId = payload.getString("participantId"),
        displayName = payload.getString("displayName"),
        redStarLevel = payload.optInt("redStarLevel", 0),
        status = payload.getString("status"),
        note = payload.optStringOrNull("note"),
        createdAt = payload.getString("createdAt"),
        matchedAt = payload.optStringOrNull("matchedAt"),
        neededParticipants = payload.optInt("neededParticipants", 0)
    )
}

/**
 * A missing members array is treated as empty. Every member that is present must be an object with
 * participantId, displayName and joinedAt, or the whole group fails.
 */
@Throws(JSONException::class)
internal fun parseRsQueueMatchGroup(payload: JSONObject): RsQueueMatchGroup {
    val membersArray = payload.optJSONArray("members") ?: JSONArray()
    val members = buildList {
        for (memberIndex in 0 until membersArray.length()) {
            val member = membersArray.getJSONObject(memberIndex)
            add(
                RsQueueMember(
                    participantId = member.getString("participantId"),
                    displayName = member.getString("displayName"),
                    joinedAt = member.getString("joinedAt")
                )
            )
        }
    }
    return RsQueueMatchGroup(
        id = payload.getString("id"),
        seasonId = payload.getString("seasonId"),
        redStarLevel = payload.optInt("redStarLevel", 0),
        matchedAt = payload.getString("matchedAt"),
        members = members,
        channelId = payload.optStringOrNull("channelId"),
        channelTitle = payload.optStringOrNull("channelTitle")
    )
}

/**
 * Both arrays default to empty when missing, but items inside them must be objects or
 * getJSONObject throws. activeRequest and activeMatch are null when absent, and
 * notificationsEnabled defaults to false.
 */
@Throws(JSONException::class)
internal fun parseRsQueueOverview(payload: JSONObject): RsQueueOverview {
    val waitingByLevelArray = payload.optJSONArray("waitingByLevel") ?: JSONArray()
    val recentArray = payload.optJSONArray("recentRequests") ?: JSONArray()
    val waitingByLevel = buildList {
        for (index in 0 until waitingByLevelArray.length()) {
            val item = waitingByLevelArray.getJSONObject(index)
            // A level item without counts reads as level 0 with 0 waiting rather than being
            // skipped.
            add(
                RsQueueLevelSummary(
                    redStarLevel = item.optInt("redStarLevel", 0),
                    waitingCount = item.optInt("waitingCount", 0)
                )
            )
        }
    }
    val recentRequests = buildList {
        for (index in 0 until recentArray.length()) {
            add(parseRsQueueRequest(recentArray.getJSONObject(index)))
        }
    }
    return RsQueueOverview(
        seasonId = payload.getString("seasonId"),
        seasonTitle = payload.getString("seasonTitle"),
        seasonStatus = payload.getString("seasonStatus"),
        startsAt = payload.optStringOrNull("startsAt"),
        endsAt = payload.optStringOrNull("endsAt"),
        notificationsEnabled = payload.optBoolean("notificationsEnabled", false),
        activeRequest = payload.optJSONObject("activeRequest")?.let(::parseRsQueueRequest),
        activeMatch = payload.optJSONObject("activeMatch")?.let(::parseRsQueueMatchGroup),
        waitingByLevel = waitingByLevel,
        recentRequests = recentRequests,
        notes = payload.optString("notes", "")
    )
}

/**
 * The nested overview is required and fully parsed by parseRsQueueOverview, so its season fields
 * must also be present. request and matchedGroup reuse the queue parsers and are null when absent.
 */
@Throws(JSONException::class)
internal fun parseRsQueueActionResult(payload: JSONObject): RsQueueActionResult {
    val overview = payload.getJSONObject("overview")
    return RsQueueActionResult(
        action = payload.getString("action"),
        overview = parseRsQueueOverview(overview),
        request = payload.optJSONObject("request")?.let(::parseRsQueueRequest),
        matchedGroup = payload.optJSONObject("matchedGroup")?.let(::parseRsQueueMatchGroup),
        notes = payload.optString("notes", "")
    )
}

/**
 * Only seasonId at the top and participantId in each entry are required. The other fields fall
 * back to defaults, including a fixed display name for entries without one.
 */
@Throws(JSONException::class)
internal fun parseRsEventLeaderboard(payload: JSONObject): RsEventLeaderboard {
    val entriesArray = payload.optJSONArray("entries") ?: JSONArray()
    val entries = buildList {
        for (index in 0 until entriesArray.length()) {
            val item = entriesArray.getJSONObject(index)
            // rank falls back to position plus one, so the first entry without rank is 1 and the
            // fourth is 4. highestRedStarLevel stays null rather than 0 when missing.
            add(
                RsEventLeaderboardEntry(
                    rank = item.optInt("rank", index + 1),
                    participantId = item.getString("participantId"),
                    displayName = item.optString("displayName", "Пилот"),
                    avatarUrl = item.optStringOrNull("avatarUrl"),
                    chatAvatarUrl = item.optStringOrNull("chatAvatarUrl"),
                    totalResults = item.optInt("totalResults", 0),
                    totalScoreDelta = item.optInt("totalScoreDelta", 0),
                    highestRedStarLevel = item.optNullableInt("highestRedStarLevel"),
                    lastRecordedAt = item.optStringOrNull("lastRecordedAt")
                )
            )
        }
    }
    return RsEventLeaderboard(
        seasonId = payload.getString("seasonId"),
        seasonTitle = payload.optString("seasonTitle", ""),
        totalResults = payload.optInt("totalResults", 0),
        totalScoreDelta = payload.optInt("totalScoreDelta", 0),
        totalParticipants = payload.optInt("totalParticipants", 0),
        entries = entries,
        notes = payload.optString("notes", "")
    )
}

/**
 * status is required, while the token, participant, expiry and VPN profile stay null when absent.
 * A vpnProfile object that is present must carry its own status, or the whole result throws.
 */
@Throws(JSONException::class)
internal fun parseAccessLinkConsumeResult(payload: JSONObject): AccessLinkConsumeResult {
    return AccessLinkConsumeResult(
        status = payload.getString("status"),
        sessionToken = payload.optStringOrNull("sessionToken"),
        participantId = payload.optStringOrNull("participantId"),
        displayName = payload.optStringOrNull("displayName"),
        expiresAt = payload.optStringOrNull("expiresAt"),
        vpnProfile = payload.optJSONObject("vpnProfile")?.let(::parseViewerVpnProfile),
        notes = payload.optString("notes", "")
    )
}

/**
 * Has the same shape as the link result, but the token is read from authToken and there is no VPN
 * profile.
 */
@Throws(JSONException::class)
internal fun parseAccessQrConsumeResult(payload: JSONObject): AccessQrConsumeResult {
    return AccessQrConsumeResult(
        status = payload.getString("status"),
        authToken = payload.optStringOrNull("authToken"),
        participantId = payload.optStringOrNull("participantId"),
        displayName = payload.optStringOrNull("displayName"),
        expiresAt = payload.optStringOrNull("expiresAt"),
        notes = payload.optString("notes", "")
    )
}

/**
 * status is required. profileOrdinal stays null rather than 0 when missing, and configText is
 * trimmed by optStringOrNull like every other optional string.
 */
@Throws(JSONException::class)
internal fun parseViewerVpnProfile(payload: JSONObject): ViewerVpnProfile {
    return ViewerVpnProfile(
        status = payload.getString("status"),
        profileId = payload.optStringOrNull("profileId"),
        profileOrdinal = payload.optNullableInt("profileOrdinal"),
        tunnelName = payload.optStringOrNull("tunnelName"),
        addressCidr = payload.optStringOrNull("addressCidr"),
        serverEndpoint = payload.optStringOrNull("serverEndpoint"),
        configText = payload.optStringOrNull("configText"),
        assignedAt = payload.optStringOrNull("assignedAt"),
        notes = payload.optString("notes", "")
    )
}

/**
 * challengeId, status, code and expiresAt are required at start, and pollAfterMs defaults to 3000
 * when absent.
 */
@Throws(JSONException::class)
internal fun parseAccessCodeStart(payload: JSONObject): AccessCodeStart {
    return AccessCodeStart(
        challengeId = payload.getString("challengeId"),
        status = payload.getString("status"),
        code = payload.getString("code"),
        expiresAt = payload.getString("expiresAt"),
        pollAfterMs = payload.optInt("pollAfterMs", 3000),
        botUrl = payload.optStringOrNull("botUrl"),
        notes = payload.optString("notes", "")
    )
}

/**
 * Unlike parseAccessCodeStart, only challengeId and status are required here, so code and
 * expiresAt may be null, and authToken stays null until present.
 */
@Throws(JSONException::class)
internal fun parseAccessCodeChallenge(payload: JSONObject): AccessCodeChallenge {
    return AccessCodeChallenge(
        challengeId = payload.getString("challengeId"),
        status = payload.getString("status"),
        code = payload.optStringOrNull("code"),
        authToken = payload.optStringOrNull("authToken"),
        participantId = payload.optStringOrNull("participantId"),
        displayName = payload.optStringOrNull("displayName"),
        expiresAt = payload.optStringOrNull("expiresAt"),
        botUrl = payload.optStringOrNull("botUrl"),
        notes = payload.optString("notes", "")
    )
}

/**
 * Does not throw, because every field is optional: enabled defaults to false and notes to an empty
 * string.
 */
internal fun parseTelegramIntegrationOverview(payload: JSONObject): TelegramIntegrationOverview {
    return TelegramIntegrationOverview(
        enabled = payload.optBoolean("enabled", false),
        botUsername = payload.optStringOrNull("botUsername"),
        connectUrl = payload.optStringOrNull("connectUrl"),
        notes = payload.optString("notes", "")
    )
}

/**
 * operation is required and parsed by parseWhiteStarOperation, while battlefield is null when
 * absent.
 */
@Throws(JSONException::class)
internal fun parseWhiteStarOverview(payload: JSONObject): WhiteStarOverview {
    return WhiteStarOverview(
        operation = parseWhiteStarOperation(payload.getJSONObject("operation")),
        battlefield = payload.optJSONObject("battlefield")?.let(::parseWhiteStarBattlefield),
        notes = payload.optString("notes", "")
    )
}

/**
 * Only id is required. title, teamName and status fall back to fixed strings, and startsAt and
 * endsAt default to empty strings rather than null.
 */
@Throws(JSONException::class)
internal fun parseWhiteStarOperation(payload: JSONObject): WhiteStarOperation {
    return WhiteStarOperation(
        id = payload.getString("id"),
        title = payload.optString("title", "White Star"),
        teamName = payload.optString("teamName", "Alpha"),
        status = payload.optString("status", "planning"),
        startsAt = payload.optString("startsAt", ""),
        endsAt = payload.optString("endsAt", ""),
        notes = payload.optStringOrNull("notes")
    )
}

/**
 * Non-object node entries are skipped, and a missing nodes array gives an empty battlefield.
 * radius defaults to 3 and orientation to flat-top.
 */
@Throws(JSONException::class)
internal fun parseWhiteStarBattlefield(payload: JSONObject): WhiteStarBattlefield {
    val nodesArray = payload.optJSONArray("nodes") ?: JSONArray()
    val nodes = buildList {
        for (index in 0 until nodesArray.length()) {
            nodesArray.optJSONObject(index)?.let { item ->
                add(parseWhiteStarBattlefieldNode(item))
            }
        }
    }
    return WhiteStarBattlefield(
        radius = payload.optInt("radius", 3),
        orientation = payload.optString("orientation", "flat-top"),
        nodes = nodes,
        notes = payload.optStringOrNull("notes")
    )
}

/**
 * Only id is required. q and r default to 0, and the offsets fall back to 0f through
 * optNullableFloat, so a node without coordinates sits at 0,0 with no offset.
 */
@Throws(JSONException::class)
internal fun parseWhiteStarBattlefieldNode(payload: JSONObject): WhiteStarBattlefieldNode {
    return WhiteStarBattlefieldNode(
        id = payload.getString("id"),
        kind = payload.optString("kind", "planet"),
        q = payload.optInt("q", 0),
        r = payload.optInt("r", 0),
        team = payload.optString("team", "neutral"),
        size = payload.optString("size", "standard"),
        label = payload.optStringOrNull("label"),
        accent = payload.optStringOrNull("accent"),
        details = payload.optStringOrNull("details"),
        offsetX = payload.optNullableFloat("offsetX") ?: 0f,
        offsetY = payload.optNullableFloat("offsetY") ?: 0f
    )
}

/**
 * Does not throw, because missing profile or telegram objects just yield nulls. telegram prefers
 * the profile's telegramNickname and falls back to the telegram object's username when the
 * nickname is missing or blank.
 */
internal fun parseViewerPersonalData(payload: JSONObject): ViewerPersonalData {
    val profile = payload.optJSONObject("profile")
    val telegram = payload.optJSONObject("telegram")
    return ViewerPersonalData(
        email = profile?.optStringOrNull("email"),
        phone = profile?.optStringOrNull("phone"),
        telegram = profile?.optStringOrNull("telegramNickname") ?: telegram?.optStringOrNull("username"),
        maxLink = profile?.optStringOrNull("maxLink")
    )
}

/**
 * Unlike parseViewerPersonalData, telegram here is read only from the profile's telegramNickname,
 * with no fallback to another object.
 */
internal fun parseViewerPersonalDataUpdateResult(payload: JSONObject): ViewerPersonalDataUpdateResult {
    val profile = payload.optJSONObject("profile")
    return ViewerPersonalDataUpdateResult(
        email = profile?.optStringOrNull("email"),
        phone = profile?.optStringOrNull("phone"),
        telegram = profile?.optStringOrNull("telegramNickname"),
        maxLink = profile?.optStringOrNull("maxLink"),
        notes = payload.optString("notes", "")
    )
}

/**
 * seasonId is required. A missing entries array gives an empty player list, while an entry that is
 * not an object throws.
 */
@Throws(JSONException::class)
internal fun parseAppPlayerDirectory(payload: JSONObject): AppPlayerDirectory {
    val entriesArray = payload.optJSONArray("entries")
    return AppPlayerDirectory(
        seasonId = payload.getString("seasonId"),
        seasonTitle = payload.optString("seasonTitle", ""),
        notes = payload.optString("notes", ""),
        players = entriesArray?.let { array ->
            buildList(array.length()) {
                // The array length is passed to buildList as its initial capacity, so the list
                // need not grow while it fills.
                for (index in 0 until array.length()) {
                    add(parseAppPlayerDirectoryEntry(array.getJSONObject(index)))
                }
            }
        } ?: emptyList()
    )
}

/**
 * Only participantId is required. redStarLevel, targetScore and rank stay null when absent, while
 * the score, battle and target-battle counts default to 0.
 */
@Throws(JSONException::class)
internal fun parseAppPlayerDirectoryEntry(payload: JSONObject): AppPlayerDirectoryEntry {
    return AppPlayerDirectoryEntry(
        participantId = payload.getString("participantId"),
        displayName = payload.optString("displayName", "Пилот"),
        role = payload.optString("role", "guest"),
        avatarUrl = payload.optStringOrNull("avatarUrl"),
        chatAvatarUrl = payload.optStringOrNull("chatAvatarUrl"),
        redStarLevel = payload.optNullableInt("redStarLevel"),
        totalScore = payload.optInt("totalScore", 0),
        battlesPlayed = payload.optInt("battlesPlayed", 0),
        targetScore = payload.optNullableInt("targetScore"),
        targetBattles = payload.optInt("targetBattles", 0),
        rank = payload.optNullableInt("rank"),
        notificationsEnabled = when {
            // Both flags are three-valued: a missing key or JSON null gives null. Otherwise
            // optBoolean reads the value and defaults to false if it cannot be read as a boolean.
            !payload.has("notificationsEnabled") || payload.isNull("notificationsEnabled") -> null
            else -> payload.optBoolean("notificationsEnabled")
        },
        pushTokenPresent = when {
            !payload.has("pushTokenPresent") || payload.isNull("pushTokenPresent") -> null
            else -> payload.optBoolean("pushTokenPresent")
        },
        lastAppSeenAt = payload.optStringOrNull("lastAppSeenAt"),
        lastHeartbeatAt = payload.optStringOrNull("lastHeartbeatAt")
    )
}

/**
 * participantId and seasonId are required, and the display name, role and status fall back to
 * fixed defaults. targetScoreProgress is null when the key is missing or JSON null, since isNull
 * covers both cases, while targetBattlesProgress falls back to 0.0.
 */
@Throws(JSONException::class)
internal fun parseAppPlayerProfile(payload: JSONObject): AppPlayerProfile {
    return AppPlayerProfile(
        participantId = payload.getString("participantId"),
        seasonId = payload.getString("seasonId"),
        seasonTitle = payload.optString("seasonTitle", ""),
        displayName = payload.optString("displayName", "Пилот"),
        role = payload.optString("role", "guest"),
        status = payload.optString("status", "active"),
        avatarUrl = payload.optStringOrNull("avatarUrl"),
        chatAvatarUrl = payload.optStringOrNull("chatAvatarUrl"),
        redStarLevel = payload.optNullableInt("redStarLevel"),
        totalScore = payload.optInt("totalScore", 0),
        battlesPlayed = payload.optInt("battlesPlayed", 0),
        targetScore = payload.optNullableInt("targetScore"),
        targetBattles = payload.optInt("targetBattles", 0),
        rank = payload.optNullableInt("rank"),
        targetScoreProgress = if (payload.isNull("targetScoreProgress")) null else payload.optDouble("targetScoreProgress"),
        targetBattlesProgress = payload.optDouble("targetBattlesProgress", 0.0),
        lastSnapshotAt = payload.optStringOrNull("lastSnapshotAt"),
        lastAppSeenAt = payload.optStringOrNull("lastAppSeenAt"),
        lastHeartbeatAt = payload.optStringOrNull("lastHeartbeatAt"),
        telegramNickname = payload.optStringOrNull("telegramNickname"),
        phone = payload.optStringOrNull("phone"),
        email = payload.optStringOrNull("email"),
        maxLink = payload.optStringOrNull("maxLink"),
        canEditGoals = payload.optBoolean("canEditGoals", false),
        canPromote = payload.optBoolean("canPromote", false),
        canDemote = payload.optBoolean("canDemote", false),
        canBan = payload.optBoolean("canBan", false),
        notes = payload.optString("notes", "")
    )
}

// Trimmed string value, or null when the key is missing or blank.
private fun JSONObject.optStringOrNull(key: String): String? {
    // An empty fallback turns a missing key into a blank string, so " a1 " becomes "a1", and a
    // missing or whitespace-only value becomes null.
    return optString(key, "").trim().ifBlank { null }
}

/**
 * Separates an absent key or JSON null, which give null, from a present value. A value that is
 * present but not numeric falls through to optInt's default of 0.
 */
private fun JSONObject.optNullableInt(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}

/**
 * Uses the same presence rule as optNullableInt, reading through optDouble and narrowing to Float.
 * A value that is present but not numeric gives NaN, which is optDouble's default.
 */
private fun JSONObject.optNullableFloat(key: String): Float? {
    return if (has(key) && !isNull(key)) optDouble(key).toFloat() else null
}
