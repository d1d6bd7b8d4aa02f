// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The officers' command tools: the pilots' roster of the dashboard, signal broadcasts, command
 * orders (create, list, send now, cancel) and the White Star overview with its battlefield.
 */
internal fun HubServer.commandRoutes() {
    // The public dashboard: its leaderboard is the roster the recipient picker offers.
    route("GET", "/v1/dashboard/overview") { _ ->
        val ranked = state.pilots.values.filter { it.status == "active" }.sortedByDescending { it.totalScore }
        val leaderboard = ranked.mapIndexed { index, pilot ->
            JSONObject()
                .put("rank", index + 1)
                .put("participantId", pilot.participantId)
                .put("displayName", pilot.displayName)
                .put("totalScore", pilot.totalScore)
                .put("battlesPlayed", pilot.battlesPlayed)
        }
        ok(JSONObject().put("seasonId", state.season.id).put("seasonTitle", state.season.title).put("leaderboard", JSONArray(leaderboard)))
    }

    route("POST", "/v1/chat/admin/broadcast") { request ->
        val officer = request.requireOfficer("Сигналы отправляют только офицеры.")
        val body = request.requireBody()
        val channel = requireChannel(request.requireString("channelId"), officer)
        val title = request.requireString("title")
        val now = Instant.now()
        // The hub posts it itself (no author), so the chat shows it as a signal card.
        state.postMessage(
            ChatMessage(
                state.newId("msg"), channel.id, null, "broadcast", request.requireString("body"), now,
                systemSource = "assured_broadcast", systemTitle = title,
            )
        )
        // Everyone else who sees the channel is a delivery target; with ackRequired each must
        // acknowledge before the escalation time.
        val targets = state.pilots.values.filter {
            it.participantId != officer.participantId && it.status == "active" &&
                (channel.members == null || it.participantId in channel.members)
        }
        if (body.optBoolean("ackRequired", false)) {
            val escalateAt = now.plusSeconds(60L * body.optInt("escalateAfterMinutes", 20))
            targets.forEach { state.deliveries.add(Delivery(it.participantId, channel.id, escalateAt)) }
        }
        ok(
            JSONObject()
                .put("channelId", channel.id)
                .put("channelTitle", state.channelTitleFor(channel, officer.participantId))
                .put("title", title)
                .put("deliveryTargets", targets.size)
        )
    }

    route("POST", "/v1/chat/orders") { request ->
        val officer = request.requireOfficer("Приказы ставят только офицеры.")
        val body = request.requireBody()
        val target = request.requireString("target")
        val channelId = body.optText("targetChannelId")?.let { requireChannel(it, officer).id }
        val directId = body.optText("directParticipantId")?.also { if (it !in state.pilots) fail(404, "Пилот не найден.") }
        if (channelId == null && directId == null) fail(400, "Укажи канал или пилота для приказа.")
        val attachments = body.optJSONArray("attachments")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val order = CommandOrder(
            id = state.newId("order"),
            createdBy = officer.participantId,
            title = request.requireString("title"),
            body = request.requireString("body"),
            target = target,
            targetChannelId = channelId,
            directParticipantId = directId,
            tone = body.optText("tone") ?: "directive",
            origin = body.optText("origin") ?: "android_app",
            attachments = attachments.orEmpty(),
            scheduledFor = Instant.parse(request.requireString("scheduledFor")),
            createdAt = Instant.now(),
        )
        state.commandOrders.add(order)
        state.publishDueOrders()
        ok(orderJson(order, officer))
    }

    route("GET", "/v1/chat/orders") { request ->
        val officer = request.requireOfficer("Приказы видят только офицеры.")
        state.publishDueOrders()
        val limit = request.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val orders = state.commandOrders.sortedByDescending { it.createdAt }.take(limit)
        ok(JSONObject().put("orders", JSONArray(orders.map { orderJson(it, officer) })))
    }

    route("POST", "/v1/chat/orders/{orderId}/publish-now") { request ->
        val officer = request.requireOfficer("Приказы отправляют только офицеры.")
        state.publishDueOrders()
        val order = requireScheduledOrder(request)
        val message = state.publishOrder(order)
        val channel = state.channels.getValue(message.channelId)
        val channelTitle = state.channelTitleFor(channel, officer.participantId)
        ok(mutationJson(order, "Приказ «${order.title}» отправлен в «$channelTitle».").put("messageId", message.id).put("channelTitle", channelTitle))
    }

    route("POST", "/v1/chat/orders/{orderId}/cancel") { request ->
        request.requireOfficer("Приказы отменяют только офицеры.")
        state.publishDueOrders()
        val order = requireScheduledOrder(request)
        order.cancelledAt = Instant.now()
        order.updatedAt = order.cancelledAt!!
        ok(mutationJson(order, "Приказ «${order.title}» отменён."))
    }

    route("GET", "/v1/white-star/overview") { request ->
        request.requireSession()
        val operation = state.whiteStar ?: fail(404, "Операции Белой Звезды сейчас нет.")
        val nodes = operation.nodes.map { node ->
            JSONObject()
                .put("id", node.id)
                .put("kind", node.kind)
                .put("q", node.q)
                .put("r", node.r)
                .put("team", node.team)
                .put("label", node.label)
                .put("details", node.details)
        }
        ok(
            JSONObject()
                .put(
                    "operation",
                    JSONObject()
                        .put("id", operation.id)
                        .put("title", operation.title)
                        .put("teamName", operation.teamName)
                        .put("status", operation.statusAt(Instant.now()))
                        .put("startsAt", operation.startsAt.toString())
                        .put("endsAt", operation.endsAt.toString()),
                )
                .put(
                    "battlefield",
                    JSONObject()
                        .put("radius", operation.radius)
                        .put("orientation", "flat-top")
                        .put("nodes", JSONArray(nodes))
                        .put("notes", operation.notes),
                )
        )
    }
}

/** The session's pilot when an officer or leader; 403 with [message] otherwise. */
private fun HubRequest.requireOfficer(message: String): Pilot {
    val pilot = requireSession()
    if (!pilot.isOfficer) fail(403, message)
    return pilot
}

private fun HubServer.requireScheduledOrder(request: HubRequest): CommandOrder {
    val order = state.commandOrders.firstOrNull { it.id == request.pathParams.getValue("orderId") } ?: fail(404, "Приказ не найден.")
    if (order.status != "scheduled") fail(409, if (order.status == "cancelled") "Приказ уже отменён." else "Приказ уже отправлен.")
    return order
}

private fun mutationJson(order: CommandOrder, notes: String): JSONObject =
    JSONObject()
        .put("orderId", order.id)
        .put("status", order.status)
        .put("updatedAt", order.updatedAt.toString())
        .put("channelId", order.publishedChannelId)
        .put("notes", notes)

/** The Order shape, with the target keys the client's order reader takes. */
private fun HubServer.orderJson(order: CommandOrder, viewer: Pilot): JSONObject {
    val channel = order.targetChannelId?.let { state.channels[it] }
    val published = order.publishedChannelId?.let { state.channels[it] }
    val directName = order.directParticipantId?.let { state.pilots[it]?.displayName }
    return JSONObject()
        .put("id", order.id)
        .put("title", order.title)
        .put("body", order.body)
        .put("launchTarget", order.target)
        .put("targetChannelId", order.targetChannelId)
        .put("targetChannelTitle", channel?.let { state.channelTitleFor(it, viewer.participantId) })
        .put("targetParticipantId", order.directParticipantId)
        .put("targetDisplayName", directName)
        .put("tone", order.tone)
        .put("origin", order.origin)
        .put("attachments", JSONArray(order.attachments))
        .put("scheduledFor", order.scheduledFor.toString())
        .put("status", order.status)
        .put("publishedMessageId", order.publishedMessageId)
        .put("publishedChannelId", order.publishedChannelId)
        .put("publishedChannelTitle", published?.let { state.channelTitleFor(it, viewer.participantId) })
        .put("publishedAt", order.publishedAt?.toString())
        .put("cancelledAt", order.cancelledAt?.toString())
        .put("attemptCount", if (order.publishedAt != null) 1 else 0)
        .put("createdAt", order.createdAt.toString())
        .put("updatedAt", order.updatedAt.toString())
}
