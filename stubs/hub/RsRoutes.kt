// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The Red Star queue of the live season, and the RS EVENT leaderboard of its imported results. */
internal fun HubServer.rsRoutes() {
    route("GET", "/v1/me/rs/queue") { request ->
        ok(rsOverviewJson(request.requireSession()))
    }

    route("POST", "/v1/me/rs/queue/request") { request ->
        val viewer = request.requireSession()
        val level = request.requireBody().getInt("redStarLevel")
        if (level !in 1..12) fail(400, "Уровень КЗ должен быть от 1 до 12.")
        if (waitingRequestOf(viewer) != null) fail(409, "У тебя уже есть активная заявка в очереди RS.")
        val created = state.requestRs(viewer.participantId, level, request.requireBody().optText("note"))
        val match = state.rsMatches.lastOrNull()?.takeIf { created in it.requests }
        ok(
            rsActionJson(if (match != null) "matched" else "requested", viewer)
                .put("request", rsRequestJson(created))
                .put("matchedGroup", match?.let(::rsMatchJson))
        )
    }

    route("POST", "/v1/me/rs/queue/request/cancel") { request ->
        val viewer = request.requireSession()
        val waiting = waitingRequestOf(viewer) ?: fail(404, "Активной заявки в очереди RS нет.")
        waiting.status = "cancelled"
        ok(rsActionJson("cancelled", viewer).put("request", rsRequestJson(waiting)))
    }

    route("PUT", "/v1/me/rs/queue/subscription") { request ->
        val viewer = request.requireSession()
        viewer.rsNotificationsEnabled = request.requireBody().getBoolean("enabled")
        ok(rsActionJson("subscription_updated", viewer))
    }

    route("GET", "/v1/me/rs/leaderboard") { request ->
        request.requireSession()
        ok(rsLeaderboardJson())
    }
}

private fun HubServer.waitingRequestOf(viewer: Pilot): RsRequest? =
    state.rsRequests.lastOrNull {
        it.seasonId == state.season.id && it.participantId == viewer.participantId && it.status == "waiting"
    }

private fun HubServer.rsActionJson(action: String, viewer: Pilot): JSONObject =
    JSONObject().put("action", action).put("overview", rsOverviewJson(viewer))

/** The RsOverview shape as [viewer] sees it, computed from the season's requests. */
internal fun HubServer.rsOverviewJson(viewer: Pilot): JSONObject {
    val season = state.season
    val requests = state.rsRequests.filter { it.seasonId == season.id }
    val waiting = requests.filter { it.status == "waiting" }
    val waitingByLevel = waiting.groupingBy { it.redStarLevel }.eachCount().toSortedMap().map { (level, count) ->
        JSONObject().put("redStarLevel", level).put("waitingCount", count)
    }
    return JSONObject()
        .put("seasonId", season.id)
        .put("seasonTitle", season.title)
        .put("seasonStatus", season.statusAt(Instant.now()))
        .put("startsAt", season.startsAt.toString())
        .put("endsAt", season.endsAt.toString())
        .put("notificationsEnabled", viewer.rsNotificationsEnabled)
        .put("activeRequest", waiting.lastOrNull { it.participantId == viewer.participantId }?.let(::rsRequestJson))
        .put("activeMatch", state.activeRsMatch(viewer.participantId)?.let(::rsMatchJson))
        .put("waitingByLevel", JSONArray(waitingByLevel))
        .put("recentRequests", JSONArray(requests.sortedByDescending { it.createdAt }.take(10).map(::rsRequestJson)))
}

internal fun HubServer.rsRequestJson(request: RsRequest): JSONObject {
    val waitingAtLevel = state.rsRequests.count {
        it.seasonId == request.seasonId && it.status == "waiting" && it.redStarLevel == request.redStarLevel
    }
    return JSONObject()
        .put("id", request.id)
        .put("seasonId", request.seasonId)
        .put("participantId", request.participantId)
        .put("displayName", state.pilots[request.participantId]?.displayName ?: "Пилот")
        .put("status", request.status)
        .put("createdAt", request.createdAt.toString())
        .put("redStarLevel", request.redStarLevel)
        .put("note", request.note)
        .put("matchedAt", request.matchedAt?.toString())
        .put("neededParticipants", if (request.status == "waiting") state.rsMatchSize - waitingAtLevel else 0)
}

private fun HubServer.rsMatchJson(match: RsMatch): JSONObject = JSONObject()
    .put("id", match.id)
    .put("seasonId", match.seasonId)
    .put("matchedAt", match.matchedAt.toString())
    .put("redStarLevel", match.redStarLevel)
    .put(
        "members",
        JSONArray(
            match.requests.map {
                JSONObject()
                    .put("participantId", it.participantId)
                    .put("displayName", state.pilots[it.participantId]?.displayName ?: "Пилот")
                    .put("joinedAt", it.createdAt.toString())
            }
        ),
    )

/** The app's quick entry notes a result's level as "КЗ-11". */
private val levelInNote = Regex("КЗ-(\\d+)")

/**
 * The season's RS EVENT results are the imported snapshots that carry a score delta; each
 * pilot's results are summed and ranked by that sum.
 */
private fun HubServer.rsLeaderboardJson(): JSONObject {
    val season = state.season
    val results = state.scoreImports.filter { it.seasonId == season.id }.flatMap { scoreImport ->
        scoreImport.snapshots.filter { it.deltaScore != null }.map { scoreImport to it }
    }
    val entries = results.groupBy { (scoreImport, _) -> scoreImport.participantId }
        .map { (participantId, pilotResults) ->
            Triple(participantId, pilotResults, pilotResults.sumOf { (_, snapshot) -> snapshot.deltaScore ?: 0 })
        }
        .sortedByDescending { it.third }
        .mapIndexed { index, (participantId, pilotResults, scoreDelta) ->
            val highestLevel = pilotResults.mapNotNull { (scoreImport, _) ->
                levelInNote.find(scoreImport.note)?.groupValues?.get(1)?.toInt()
            }.maxOrNull()
            JSONObject()
                .put("rank", index + 1)
                .put("participantId", participantId)
                .put("displayName", state.pilots[participantId]?.displayName ?: "Пилот")
                .put("totalResults", pilotResults.size)
                .put("totalScoreDelta", scoreDelta)
                .put("highestRedStarLevel", highestLevel)
                .put("lastRecordedAt", pilotResults.maxOf { (_, snapshot) -> snapshot.capturedAt }.toString())
        }
    return JSONObject()
        .put("seasonId", season.id)
        .put("seasonTitle", season.title)
        .put("totalResults", results.size)
        .put("totalScoreDelta", results.sumOf { (_, snapshot) -> snapshot.deltaScore ?: 0 })
        .put("totalParticipants", entries.size)
        .put("entries", JSONArray(entries))
        .put("notes", if (entries.isEmpty()) "Результатов RS EVENT в этом сезоне ещё нет." else "По результатам, занесённым пилотами.")
}
