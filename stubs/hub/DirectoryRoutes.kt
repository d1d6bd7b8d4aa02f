// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player directory: the pilots who have used the app, their goals and access (promote, demote,
 * ban, by the same rules the profile's can* flags show), and direct channels between two pilots.
 */
internal fun HubServer.directoryRoutes() {
    route("GET", "/v1/me/app-players") { request ->
        request.requireSession()
        val players = state.pilots.values.filter { it.status == "active" && it.lastAppSeenAt != null }
        ok(
            JSONObject()
                .put("seasonId", state.season.id)
                .put("seasonTitle", state.season.title)
                .put("notes", "Пилоты, которые входили в приложение.")
                .put("entries", JSONArray(players.map { appPlayerEntryJson(it) }))
        )
    }

    route("PUT", "/v1/me/app-players/{participantId}/goals") { request ->
        val viewer = request.requireSession()
        val pilot = targetPilot(request)
        if (!canEditGoals(viewer, pilot)) fail(403, "Цели этого пилота меняют только офицеры.")
        val body = request.requireBody()
        val targetBattles = body.getInt("targetBattles")
        val targetScore = if (body.isNull("targetScore")) null else body.getInt("targetScore")
        if (targetBattles < 0 || (targetScore ?: 0) < 0) fail(400, "Цель не может быть отрицательной.")
        pilot.targetBattles = targetBattles
        pilot.targetScore = targetScore
        ok(playerProfileJson(pilot, viewer))
    }

    route("POST", "/v1/me/app-players/{participantId}/access") { request ->
        val viewer = request.requireSession()
        val pilot = targetPilot(request)
        when (request.requireString("action")) {
            "promote" -> if (canPromote(viewer, pilot)) pilot.role = "officer" else fail(403, "Повысить этого пилота нельзя.")
            "demote" -> if (canDemote(viewer, pilot)) pilot.role = "player" else fail(403, "Понизить этого пилота нельзя.")
            "ban" -> if (canBan(viewer, pilot)) {
                // A banned pilot leaves the directory and loses every session.
                pilot.status = "banned"
                state.sessions.values.removeIf { it.participantId == pilot.participantId }
            } else {
                fail(403, "Заблокировать этого пилота нельзя.")
            }
            else -> fail(400, "Неизвестное действие.")
        }
        noContent()
    }

    route("POST", "/v1/chat/direct/{participantId}") { request ->
        val viewer = request.requireSession()
        val other = targetPilot(request)
        if (other.participantId == viewer.participantId) fail(400, "Нельзя написать самому себе.")
        val members = setOf(viewer.participantId, other.participantId)
        val channel = state.channels.values.firstOrNull { it.kind == "direct" && it.members == members }
            ?: state.directChannel(viewer.participantId, other.participantId).also { state.channels[it.id] = it }
        state.membership(channel.id, viewer.participantId).subscribed = true
        ok(
            JSONObject()
                .put("channelId", channel.id)
                .put("channelTitle", state.channelTitleFor(channel, viewer.participantId))
                .put("subscribed", true)
                .put("updatedAt", Instant.now().toString())
                .put("notes", "Личный чат с пилотом ${other.displayName}.")
        )
    }
}

private fun HubServer.targetPilot(request: HubRequest): Pilot =
    state.pilots[request.pathParams.getValue("participantId")] ?: fail(404, "Пилот не найден.")

/** The PlayerEntry shape; notification flags come from the pilot's latest heartbeat. */
internal fun HubServer.appPlayerEntryJson(pilot: Pilot): JSONObject {
    val heartbeat = state.heartbeats.lastOrNull { it.participantId == pilot.participantId }
    return JSONObject()
        .put("participantId", pilot.participantId)
        .put("displayName", pilot.displayName)
        .put("role", pilot.role)
        .put("avatarUrl", avatarUrl(pilot))
        .put("chatAvatarUrl", avatarUrl(pilot))
        .put("redStarLevel", pilot.redStarLevel)
        .put("totalScore", pilot.totalScore)
        .put("battlesPlayed", pilot.battlesPlayed)
        .put("targetScore", pilot.targetScore)
        .put("targetBattles", pilot.targetBattles)
        .put("rank", state.rankOf(pilot.participantId))
        .put("notificationsEnabled", heartbeat?.body?.optBoolean("notificationsGranted"))
        .put("pushTokenPresent", heartbeat?.body?.has("pushToken"))
        .put("lastAppSeenAt", pilot.lastAppSeenAt?.toString())
        .put("lastHeartbeatAt", heartbeat?.receivedAt?.toString())
}

internal fun canEditGoals(viewer: Pilot, pilot: Pilot) = viewer.isOfficer || viewer.participantId == pilot.participantId

internal fun canPromote(viewer: Pilot, pilot: Pilot) =
    viewer.isOfficer && viewer.participantId != pilot.participantId && pilot.role == "player"

internal fun canDemote(viewer: Pilot, pilot: Pilot) =
    viewer.role == "leader" && viewer.participantId != pilot.participantId && pilot.role == "officer"

internal fun canBan(viewer: Pilot, pilot: Pilot) = canPromote(viewer, pilot)
