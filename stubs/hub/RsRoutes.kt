package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The Red Star queue of the live season. */
internal fun HubServer.rsRoutes() {
    route("GET", "/v1/me/rs/queue") { request ->
        ok(rsOverviewJson(request.requireSession()))
    }
}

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
        .put("waitingByLevel", JSONArray(waitingByLevel))
        .put("recentRequests", JSONArray(requests.sortedByDescending { it.createdAt }.take(10).map(::rsRequestJson)))
}

internal fun HubServer.rsRequestJson(request: RsRequest): JSONObject = JSONObject()
    .put("id", request.id)
    .put("seasonId", request.seasonId)
    .put("participantId", request.participantId)
    .put("displayName", state.pilots[request.participantId]?.displayName ?: "Пилот")
    .put("status", request.status)
    .put("createdAt", request.createdAt.toString())
    .put("redStarLevel", request.redStarLevel)
    .put("note", request.note)
    .put("matchedAt", request.matchedAt?.toString())
