// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONObject

/** Device heartbeats (ApiClient.reportDeviceStatusNow) and notification actions (postActionAsync). */
internal fun HubServer.deviceRoutes() {
    route("POST", "/v1/integrations/android/devices/heartbeat") { request ->
        // The Bearer token is optional here, but one that is sent must name a live session.
        val pilot = request.optionalSession()
        val installationId = request.requireString("installationId")
        val heartbeat = Heartbeat(installationId, pilot?.participantId, request.requireBody(), Instant.now())
        state.heartbeats.add(heartbeat)
        state.devices[installationId] = heartbeat
        ok(
            JSONObject()
                .put("installationId", installationId)
                .put("status", "accepted")
                .put("lastHeartbeatAt", heartbeat.receivedAt.toString())
        )
    }

    route("POST", "/v1/integrations/android/actions") { request ->
        val body = request.requireBody()
        state.actions.add(
            NotificationAction(
                installationId = request.requireString("installationId"),
                participantId = body.optText("participantId"),
                notificationId = request.requireString("notificationId"),
                action = request.requireString("action"),
                source = body.optText("source"),
                receivedAt = Instant.now(),
            )
        )
        noContent()
    }
}
