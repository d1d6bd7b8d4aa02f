// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * An officer's order: it waits until [scheduledFor] (or "send now"), then posts its message to the
 * target channel; a cancelled order stays cancelled.
 */
class CommandOrder(
    val id: String,
    val createdBy: String,
    val title: String,
    val body: String,
    /** "channel" (to [targetChannelId]) or "direct" (to the direct channel with [directParticipantId]). */
    val target: String,
    val targetChannelId: String?,
    val directParticipantId: String?,
    val tone: String,
    val origin: String,
    val attachments: List<JSONObject>,
    val scheduledFor: Instant,
    val createdAt: Instant,
) {
    var updatedAt: Instant = createdAt
    var publishedAt: Instant? = null
    var publishedMessageId: String? = null
    var publishedChannelId: String? = null
    var cancelledAt: Instant? = null

    val status: String get() = when {
        cancelledAt != null -> "cancelled"
        publishedAt != null -> "published"
        else -> "scheduled"
    }
}

/** A White Star operation and its battlefield: a hex grid of [radius] with nodes at axial q/r. */
class WhiteStarOperation(
    val id: String,
    val title: String,
    val teamName: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val radius: Int,
    val nodes: List<WhiteStarNode>,
    val notes: String?,
) {
    fun statusAt(now: Instant): String = when {
        now < startsAt -> "planning"
        now >= endsAt -> "finished"
        else -> "active"
    }
}

class WhiteStarNode(
    val id: String,
    val kind: String,
    val q: Int,
    val r: Int,
    val team: String,
    val label: String? = null,
    val details: String? = null,
)

/** Publishes [order] now: its message goes to the target channel as the hub's own "command_order" post. */
fun HubState.publishOrder(order: CommandOrder, now: Instant = Instant.now()): ChatMessage = synchronized(this) {
    val channelId = order.targetChannelId ?: channels.values.firstOrNull {
        it.kind == "direct" && it.members == setOf(order.createdBy, order.directParticipantId)
    }?.id ?: throw HubError(409, "Нет канала, куда отправить приказ.")
    val message = postMessage(
        ChatMessage(
            newId("msg"), channelId, null, "command_order", order.body, now, order.attachments,
            systemSource = "command_order", systemTitle = order.title,
        )
    )
    order.publishedAt = now
    order.publishedMessageId = message.id
    order.publishedChannelId = channelId
    order.updatedAt = now
    message
}

/** Orders whose time has come are published, as the hub's scheduler does. */
fun HubState.publishDueOrders(now: Instant = Instant.now()) = synchronized(this) {
    commandOrders.filter { it.status == "scheduled" && it.scheduledFor <= now }.forEach { publishOrder(it, now) }
}

/** Today's White Star: our team against the enemy on a radius-3 field, the star in the middle. */
internal fun HubState.seedWhiteStar(seededAt: Instant) {
    whiteStar = WhiteStarOperation(
        id = "ws-7",
        title = "Белая Звезда #7",
        teamName = "Фенриза Альфа",
        startsAt = seededAt.minus(Duration.ofHours(20)),
        endsAt = seededAt.plus(Duration.ofDays(4)),
        radius = 3,
        nodes = listOf(
            WhiteStarNode("ws-star", "star", 0, 0, "neutral", "Белая Звезда"),
            WhiteStarNode("ws-spawn-alpha", "spawn", -3, 3, "alpha", "Наш старт"),
            WhiteStarNode("ws-spawn-beta", "spawn", 3, -3, "beta", "Старт противника"),
            WhiteStarNode("ws-kepler", "planet", -2, 1, "alpha", "Кеплер", "Наш опорный узел: держать щиты и отгонять разведку."),
            WhiteStarNode("ws-tau", "planet", 2, -1, "beta", "Тау"),
            WhiteStarNode("ws-vesta", "planet", 1, 1, "neutral", "Веста"),
            WhiteStarNode("ws-juno", "planet", -1, -1, "neutral", "Юнона"),
            WhiteStarNode("ws-belt-west", "asteroid", -3, 1, "neutral"),
            WhiteStarNode("ws-belt-east", "asteroid", 3, -1, "neutral"),
        ),
        notes = "Цель: удержать Кеплер и Весту до конца окна.",
    )
}
