// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat: the bootstrap with the viewer's channels grouped into spaces, each channel's messages,
 * sending (text, photos, replies), queue cards, reactions, deletion, reading, and the viewer's
 * subscription and mute per channel.
 */
internal fun HubServer.chatRoutes() {
    route("GET", "/v1/chat/bootstrap") { request ->
        val viewer = request.requireSession()
        val now = Instant.now()
        val channels = state.visibleChannels(viewer.participantId)
        val memberships = channels.map { state.membership(it.id, viewer.participantId) }
        val awaiting = state.deliveries.filter { it.participantId == viewer.participantId && it.acknowledgedAt == null }
        val escalationDue = awaiting.count { now >= it.escalateAt }
        val spaces = channels.groupBy { it.space }.map { (title, spaceChannels) ->
            JSONObject()
                .put("title", title)
                .put("channels", JSONArray(spaceChannels.map { channelJson(it, viewer) }))
        }
        ok(
            JSONObject()
                .put(
                    "viewer",
                    JSONObject()
                        .put("participantId", viewer.participantId)
                        .put("displayName", viewer.displayName)
                        .put("role", viewer.role)
                        .put("seasonTitle", state.season.title)
                        .put("avatarUrl", avatarUrl(viewer))
                        .put("chatAvatarUrl", avatarUrl(viewer)),
                )
                .put(
                    "inbox",
                    JSONObject()
                        .put("totalUnreadCount", memberships.sumOf { it.unreadCount })
                        .put("mentionUnreadCount", memberships.sumOf { it.mentionUnreadCount }),
                )
                .put(
                    "delivery",
                    JSONObject()
                        .put("awaitingAck", awaiting.size)
                        .put("escalationDue", escalationDue),
                )
                .put("spaces", JSONArray(spaces))
        )
    }

    route("GET", "/v1/chat/channels/{channelId}/messages") { request ->
        val viewer = request.requireSession()
        val channel = requireChannel(request.pathParams.getValue("channelId"), viewer)
        val limit = request.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 60
        val all = state.messages.filter { it.channelId == channel.id }
        ok(
            JSONObject()
                .put(
                    "channel",
                    JSONObject()
                        .put("id", channel.id)
                        .put("slug", channel.slug)
                        .put("title", state.channelTitleFor(channel, viewer.participantId))
                        .put("kind", channel.kind)
                        .put("visibility", channel.visibility)
                        .put("slowModeSeconds", 0),
                )
                .put("messages", JSONArray(all.takeLast(limit).map { messageJson(it, viewer) }))
                .put("hasMore", all.size > limit)
        )
    }

    route("POST", "/v1/chat/messages") { request ->
        val viewer = request.requireSession()
        val body = request.requireBody()
        val channel = requireWritableChannel(request.requireString("channelId"), viewer)
        val text = body.optText("body").orEmpty()
        val attachments = body.optJSONArray("attachments")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
        }.orEmpty()
        if (text.isEmpty() && attachments.isEmpty()) fail(400, "Пустое сообщение.")
        val replyTo = body.optText("replyToMessageId")?.let { id ->
            state.messages.firstOrNull { it.id == id && it.channelId == channel.id } ?: fail(404, "Сообщение для ответа не найдено.")
        }
        state.postMessage(
            ChatMessage(state.newId("msg"), channel.id, viewer.participantId, "text", text, Instant.now(), attachments, replyTo?.id)
        )
        ok(posted(channel, viewer))
    }

    route("POST", "/v1/chat/uploads/photo") { request ->
        request.requireSession()
        val file = request.multipartFile("photo", state.newId("upload"))
        if (file.bytes.isEmpty()) fail(400, "Файл пуст.")
        state.uploads[file.id] = file
        ok(
            JSONObject()
                .put(
                    "attachment",
                    JSONObject()
                        .put("kind", "image")
                        .put("url", "$baseUrl/uploads/${file.id}")
                        .put("fileName", file.fileName)
                        .put("contentType", file.contentType),
                )
                .put("notes", "Фото загружено.")
        )
    }

    route("GET", "/uploads/{uploadId}") { request ->
        val upload = state.uploads[request.pathParams.getValue("uploadId")] ?: fail(404, "Файл не найден.")
        HubReply(200, null, upload.bytes, upload.contentType)
    }

    route("POST", "/v1/chat/queues") { request ->
        val viewer = request.requireSession()
        val channel = requireWritableChannel(request.requireString("channelId"), viewer)
        val level = request.requireBody().optInt("redStarLevel", 0)
        if (level !in 1..12) fail(400, "Уровень КЗ — от 1 до 12.")
        val now = Instant.now()
        state.postMessage(
            ChatMessage(
                state.newId("msg"), channel.id, viewer.participantId, "queue_card", "Очередь на КЗ-$level", now,
                queue = QueueCard(viewer.participantId, level, now.plus(QUEUE_LIFETIME)),
            )
        )
        ok(posted(channel, viewer))
    }

    route("POST", "/v1/chat/messages/{messageId}/queue/join") { request ->
        val viewer = request.requireSession()
        val message = requireMessage(request, viewer)
        val card = message.requireFormingQueue()
        val slotIndex = request.requireBody().optInt("slotIndex", -1)
        if (slotIndex !in card.slots.indices) fail(400, "Нет такого слота.")
        if (viewer.participantId in card.slots) fail(409, "Ты уже в этой очереди.")
        if (card.slots[slotIndex] != null) fail(409, "Слот уже занят.")
        card.slots[slotIndex] = viewer.participantId
        if (card.slots.all { it != null }) {
            card.startedAt = Instant.now()
            card.startedBy = viewer.participantId
        }
        ok(messageJson(message, viewer))
    }

    route("POST", "/v1/chat/messages/{messageId}/queue/leave") { request ->
        val viewer = request.requireSession()
        val message = requireMessage(request, viewer)
        val card = message.requireFormingQueue()
        val slotIndex = card.slots.indexOf(viewer.participantId)
        if (slotIndex < 0) fail(409, "Тебя нет в этой очереди.")
        card.slots[slotIndex] = null
        ok(messageJson(message, viewer))
    }

    route("POST", "/v1/chat/messages/{messageId}/queue/extend") { request ->
        val viewer = request.requireSession()
        val message = requireMessage(request, viewer)
        val card = message.requireFormingQueue()
        if (!canManage(card, viewer)) fail(403, "Продлить очередь может её автор или офицер.")
        card.expiresAt = card.expiresAt.plus(QUEUE_LIFETIME)
        ok(messageJson(message, viewer))
    }

    route("POST", "/v1/chat/messages/{messageId}/reactions/toggle") { request ->
        val viewer = request.requireSession()
        val message = requireMessage(request, viewer)
        val reacted = message.reactions.getOrPut(request.requireString("emojiKey")) { linkedSetOf() }
        if (!reacted.remove(viewer.participantId)) reacted.add(viewer.participantId)
        ok(messageJson(message, viewer))
    }

    route("DELETE", "/v1/chat/messages/{messageId}") { request ->
        val viewer = request.requireSession()
        val message = requireMessage(request, viewer)
        if (!canDelete(message, viewer)) fail(403, "Удалить можно только своё сообщение.")
        message.deleted = true
        noContent()
    }

    route("POST", "/v1/chat/channels/{channelId}/read") { request ->
        val viewer = request.requireSession()
        val channel = requireChannel(request.pathParams.getValue("channelId"), viewer)
        val membership = state.membership(channel.id, viewer.participantId)
        membership.unreadCount = 0
        membership.mentionUnreadCount = 0
        val now = Instant.now()
        val acknowledged = state.deliveries.filter {
            it.participantId == viewer.participantId && it.channelId == channel.id && it.acknowledgedAt == null
        }
        acknowledged.forEach { it.acknowledgedAt = now }
        ok(JSONObject().put("channelId", channel.id).put("acknowledgedTargets", acknowledged.size))
    }

    for (action in listOf("subscribe", "unsubscribe", "mute", "unmute")) {
        route("POST", "/v1/chat/channels/{channelId}/$action") { request ->
            val viewer = request.requireSession()
            val channel = requireChannel(request.pathParams.getValue("channelId"), viewer)
            val membership = state.membership(channel.id, viewer.participantId)
            val title = state.channelTitleFor(channel, viewer.participantId)
            val notes = when (action) {
                "subscribe" -> "Ты в канале «$title».".also { membership.subscribed = true }
                "unsubscribe" -> "Ты вышел из канала «$title».".also { membership.subscribed = false }
                "mute" -> "Уведомления канала «$title» выключены.".also { membership.muted = true }
                else -> "Уведомления канала «$title» включены.".also { membership.muted = false }
            }
            ok(
                JSONObject()
                    .put("channelId", channel.id)
                    .put("channelTitle", title)
                    .put("subscribed", membership.subscribed)
                    .put("updatedAt", Instant.now().toString())
                    .put("notes", notes)
            )
        }
    }
}

internal fun HubServer.requireChannel(channelId: String, viewer: Pilot): Channel =
    state.channels[channelId]?.takeIf { it.members == null || viewer.participantId in it.members }
        ?: fail(404, "Канал не найден.")

/** Posting needs a channel that is not a system one and that the viewer is subscribed to. */
private fun HubServer.requireWritableChannel(channelId: String, viewer: Pilot): Channel {
    val channel = requireChannel(channelId, viewer)
    if (channel.kind == "system") fail(403, "В системный канал писать нельзя.")
    if (!state.membership(channel.id, viewer.participantId).subscribed) fail(403, "Сначала вступи в канал.")
    return channel
}

private fun HubServer.requireMessage(request: HubRequest, viewer: Pilot): ChatMessage {
    val message = state.messages.firstOrNull { it.id == request.pathParams.getValue("messageId") && !it.deleted }
        ?: fail(404, "Сообщение не найдено.")
    requireChannel(message.channelId, viewer)
    return message
}

private fun ChatMessage.requireFormingQueue(): QueueCard {
    val card = queue ?: fail(400, "Это не очередь на КЗ.")
    if (card.statusAt(Instant.now()) != "forming") fail(409, "Очередь уже не собирается.")
    return card
}

private fun canManage(card: QueueCard, viewer: Pilot) = card.createdBy == viewer.participantId || viewer.isOfficer

private fun canDelete(message: ChatMessage, viewer: Pilot) = message.authorId == viewer.participantId || viewer.isOfficer

private fun HubServer.posted(channel: Channel, viewer: Pilot): JSONObject =
    JSONObject().put("channelId", channel.id).put("channelTitle", state.channelTitleFor(channel, viewer.participantId))

/** The Message shape as [viewer] sees it: what they may do, their reactions and queue slot. */
internal fun HubServer.messageJson(message: ChatMessage, viewer: Pilot): JSONObject {
    val channel = state.channels.getValue(message.channelId)
    val author = message.authorId?.let { state.pilots[it] }
    val replyTo = message.replyToId?.let { id -> state.messages.firstOrNull { it.id == id } }
    val reactions = message.reactions.filterValues { it.isNotEmpty() }.map { (emojiKey, pilotIds) ->
        JSONObject()
            .put("emojiKey", emojiKey)
            .put("count", pilotIds.size)
            .put("reactedByViewer", viewer.participantId in pilotIds)
            .put("reactedByDisplayNames", JSONArray(pilotIds.mapNotNull { state.pilots[it]?.displayName }))
    }
    return JSONObject()
        .put("id", message.id)
        .put("channelSlug", channel.slug)
        .put("channelTitle", state.channelTitleFor(channel, viewer.participantId))
        .put("authorParticipantId", author?.participantId)
        .put("authorDisplayName", author?.displayName)
        .put("messageType", message.messageType)
        .put("body", if (message.deleted) "" else message.body)
        .put("systemSource", message.systemSource)
        .put("systemTitle", message.systemTitle)
        .put("attachments", JSONArray(message.attachments))
        .put("discordResult", message.discordResult?.let {
            JSONObject()
                .put("players", JSONArray(it.players))
                .put("redStarLevel", it.redStarLevel)
                .put("scoreDelta", it.scoreDelta)
                .put("mode", it.mode)
        })
        .put("queueCard", message.queue?.let { queueJson(it, viewer) })
        .put("replyToMessageId", replyTo?.id)
        .put("replyToBody", replyTo?.takeUnless { it.deleted }?.body)
        .put("replyToAuthorDisplayName", replyTo?.authorId?.let { state.pilots[it]?.displayName })
        .put("deleted", message.deleted)
        .put("canDelete", !message.deleted && canDelete(message, viewer))
        .put("pinned", false)
        .put("reactions", JSONArray(reactions))
        .put("createdAt", message.createdAt.toString())
}

private fun HubServer.queueJson(card: QueueCard, viewer: Pilot): JSONObject {
    val status = card.statusAt(Instant.now())
    val joined = card.slots.indexOf(viewer.participantId).takeIf { it >= 0 }
    val creator = state.pilots.getValue(card.createdBy)
    val slots = card.slots.mapIndexed { index, participantId ->
        JSONObject()
            .put("slotIndex", index)
            .put("participantId", participantId)
            .put("displayName", participantId?.let { state.pilots[it]?.displayName })
    }
    return JSONObject()
        .put("createdByParticipantId", creator.participantId)
        .put("createdByDisplayName", creator.displayName)
        .put("redStarLevel", card.redStarLevel)
        .put("status", status)
        .put("expiresAt", card.expiresAt.toString())
        .put("slots", JSONArray(slots))
        .put("joinedSlotIndex", joined)
        .put("startedAt", card.startedAt?.toString())
        .put("startedByParticipantId", card.startedBy)
        .put("startedByDisplayName", card.startedBy?.let { state.pilots[it]?.displayName })
        .put("canJoin", status == "forming" && joined == null && null in card.slots)
        .put("canManage", canManage(card, viewer))
}

/** The file part [field] of a multipart/form-data request, as upload [id]. */
internal fun HubRequest.multipartFile(field: String, id: String): Upload {
    val boundary = contentType.orEmpty().substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) fail(400, "Нужен запрос multipart/form-data.")
    // Latin-1 keeps every byte as one char, so the file's bytes survive the split.
    val text = String(rawBody, Charsets.ISO_8859_1)
    for (part in text.split("--$boundary")) {
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0) continue
        val headers = String(part.substring(0, headerEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        if ("name=\"$field\"" !in headers) continue
        val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
        val type = Regex("(?i)Content-Type:\\s*(\\S+)").find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        val bytes = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return Upload(id, fileName, type, bytes)
    }
    fail(400, "Не передан файл $field.")
}

/** A channel as [viewer] sees it in the bootstrap. */
internal fun HubServer.channelJson(channel: Channel, viewer: Pilot): JSONObject {
    val membership = state.membership(channel.id, viewer.participantId)
    val latest = state.messages.lastOrNull { it.channelId == channel.id && !it.deleted }
    return JSONObject()
        .put("id", channel.id)
        .put("slug", channel.slug)
        .put("title", state.channelTitleFor(channel, viewer.participantId))
        .put("kind", channel.kind)
        .put("visibility", channel.visibility)
        .put("subscribed", membership.subscribed)
        .put("muted", membership.muted)
        .put("unreadCount", membership.unreadCount)
        .put("mentionUnreadCount", membership.mentionUnreadCount)
        .put("latestMessagePreview", latest?.body?.ifBlank { null })
        .put("latestMessageAt", latest?.createdAt?.toString())
}
