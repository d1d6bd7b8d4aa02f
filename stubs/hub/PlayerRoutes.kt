// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Pilot profiles (the app's own and others') and the manual score import. */
internal fun HubServer.playerRoutes() {
    route("GET", "/v1/me/app-players/{participantId}") { request ->
        val viewer = request.requireSession()
        val pilot = state.pilots[request.pathParams.getValue("participantId")] ?: fail(404, "Пилот не найден.")
        ok(playerProfileJson(pilot, viewer))
    }

    route("POST", "/v1/me/imports/manual-score") { request ->
        val viewer = request.requireSession()
        val body = request.requireBody()
        val array = body.getJSONArray("snapshots")
        val snapshots = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ScoreSnapshot(
                capturedAt = Instant.parse(item.getString("capturedAt")),
                totalScore = item.getInt("totalScore"),
                battlesPlayed = item.getInt("battlesPlayed"),
                deltaScore = if (item.isNull("deltaScore")) null else item.getInt("deltaScore"),
            )
        }
        if (snapshots.isEmpty()) fail(400, "Нет ни одного результата для импорта.")
        if (snapshots.any { it.totalScore < 0 || it.battlesPlayed < 0 }) {
            fail(400, "Очки и бои не могут быть отрицательными.")
        }
        val scoreImport = state.importScores(
            participantId = viewer.participantId,
            source = body.optText("source") ?: "manual_form",
            note = body.optText("note").orEmpty(),
            snapshots = snapshots,
        )
        ok(
            JSONObject()
                .put("importId", scoreImport.importId)
                .put("seasonId", scoreImport.seasonId)
                .put("acceptedSnapshots", snapshots.size)
                .put("latestCapturedAt", snapshots.maxOf { it.capturedAt }.toString())
                .put("notes", "Результат принят: ${viewer.totalScore} очков, ${viewer.battlesPlayed} боёв.")
        )
    }
}

/** The PlayerProfile shape; what [viewer] may change follows the roles. */
internal fun HubServer.playerProfileJson(pilot: Pilot, viewer: Pilot): JSONObject {
    val targetScore = pilot.targetScore
    val showContacts = viewer.isOfficer || pilot.participantId == viewer.participantId
    // A null value removes the key (org.json), so optional fields that are unknown are omitted.
    return JSONObject()
        .put("participantId", pilot.participantId)
        .put("seasonId", state.season.id)
        .put("seasonTitle", state.season.title)
        .put("displayName", pilot.displayName)
        .put("role", pilot.role)
        .put("status", pilot.status)
        .put("avatarUrl", avatarUrl(pilot))
        .put("chatAvatarUrl", avatarUrl(pilot))
        .put("redStarLevel", pilot.redStarLevel)
        .put("totalScore", pilot.totalScore)
        .put("battlesPlayed", pilot.battlesPlayed)
        .put("targetScore", targetScore)
        .put("targetBattles", pilot.targetBattles)
        .put("rank", state.rankOf(pilot.participantId))
        .put("targetScoreProgress", targetScore?.takeIf { it > 0 }?.let { pilot.totalScore.toDouble() / it })
        .put(
            "targetBattlesProgress",
            if (pilot.targetBattles > 0) pilot.battlesPlayed.toDouble() / pilot.targetBattles else 0.0,
        )
        .put("lastSnapshotAt", pilot.lastSnapshotAt?.toString())
        .put("lastAppSeenAt", pilot.lastAppSeenAt?.toString())
        .put("lastHeartbeatAt", state.heartbeats.lastOrNull { it.participantId == pilot.participantId }?.receivedAt?.toString())
        // Contacts are shown to the pilot and to officers.
        .put("email", pilot.email?.takeIf { showContacts })
        .put("phone", pilot.phone?.takeIf { showContacts })
        .put("telegramNickname", pilot.telegramNickname?.takeIf { showContacts })
        .put("maxLink", pilot.maxLink?.takeIf { showContacts })
        .put("canEditGoals", canEditGoals(viewer, pilot))
        .put("canPromote", canPromote(viewer, pilot))
        .put("canDemote", canDemote(viewer, pilot))
        .put("canBan", canBan(viewer, pilot))
}
