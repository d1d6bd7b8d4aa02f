package hubstub

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The chat: the bootstrap with the viewer's channels, grouped into spaces. */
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
                // Both spellings: the client reads the short ones today.
                .put(
                    "delivery",
                    JSONObject()
                        .put("awaitingAck", awaiting.size)
                        .put("awaitingAckCount", awaiting.size)
                        .put("escalationDue", escalationDue)
                        .put("escalationDueCount", escalationDue),
                )
                .put("spaces", JSONArray(spaces))
        )
    }
}

/** A channel as [viewer] sees it in the bootstrap. */
internal fun HubServer.channelJson(channel: Channel, viewer: Pilot): JSONObject {
    val membership = state.membership(channel.id, viewer.participantId)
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
}
