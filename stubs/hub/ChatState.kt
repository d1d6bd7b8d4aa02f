// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/** A chat message as the hub keeps it; what a reader sees is computed per viewer (messageJson). */
class ChatMessage(
    val id: String,
    val channelId: String,
    /** Null for what the hub posts itself: system notices and Discord results. */
    val authorId: String?,
    val messageType: String,
    val body: String,
    val createdAt: Instant,
    val attachments: List<JSONObject> = emptyList(),
    val replyToId: String? = null,
    val systemSource: String? = null,
    val systemTitle: String? = null,
    val discordResult: DiscordResult? = null,
    val queue: QueueCard? = null,
) {
    var deleted = false

    /** Emoji key to the pilots who reacted with it. */
    val reactions = linkedMapOf<String, MutableSet<String>>()
}

class DiscordResult(val players: List<String>, val redStarLevel: Int, val scoreDelta: Long, val mode: String)

/** A Red Star queue card: pilots take its free slots until all are filled or it expires. */
class QueueCard(val createdBy: String, val redStarLevel: Int, var expiresAt: Instant) {
    val slots = arrayOfNulls<String>(QUEUE_SLOTS)
    var startedAt: Instant? = null
    var startedBy: String? = null

    fun statusAt(now: Instant): String = when {
        startedAt != null -> "started"
        now >= expiresAt -> "closed"
        else -> "forming"
    }
}

/** A chat photo as uploaded; served back at /uploads/{id}. */
class Upload(val id: String, val fileName: String, val contentType: String, val bytes: ByteArray)

internal const val QUEUE_SLOTS = 3
internal val QUEUE_LIFETIME: Duration = Duration.ofMinutes(20)

/**
 * Posts [message]: every other pilot subscribed to its channel gets it as unread, and as a
 * mention when the body names them with "@".
 */
fun HubState.postMessage(message: ChatMessage): ChatMessage = synchronized(this) {
    messages.add(message)
    val channel = channels.getValue(message.channelId)
    pilots.values
        .filter { it.participantId != message.authorId && (channel.members == null || it.participantId in channel.members) }
        .forEach { pilot ->
            val membership = membership(channel.id, pilot.participantId)
            if (membership.subscribed) {
                membership.unreadCount++
                if ("@${pilot.displayName}" in message.body) membership.mentionUnreadCount++
            }
        }
    message
}

/** The bot's post of a Red Star result in the Сбор channel, numbered like the bot numbers its runs. */
fun HubState.postDiscordResult(players: List<String>, redStarLevel: Int, scoreDelta: Long): ChatMessage =
    postMessage(discordResult(players, redStarLevel, scoreDelta, Instant.now()))

private fun HubState.discordResult(players: List<String>, redStarLevel: Int, scoreDelta: Long, at: Instant): ChatMessage {
    val number = messages.count { it.discordResult != null } + 41
    val score = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(scoreDelta)
    return ChatMessage(
        id = newId("msg"),
        channelId = "chat-event-ops",
        authorId = null,
        messageType = "discord_result",
        body = "КЗ-$redStarLevel #$number: ${players.joinToString(", ")} +$score оч",
        createdAt = at,
        systemSource = "discord",
        discordResult = DiscordResult(players, redStarLevel, scoreDelta, if (players.size > 1) "group" else "solo"),
    )
}

/** The seeded talk, dated before the start; seeding leaves the unread counts as they are. */
internal fun HubState.seedChat(seededAt: Instant) {
    fun ago(minutes: Long) = seededAt.minus(Duration.ofMinutes(minutes))
    fun text(channelId: String, authorId: String, body: String, minutes: Long) =
        ChatMessage(newId("msg"), channelId, authorId, "text", body, ago(minutes))
    messages += text("chat-general", HubSeed.VEGA_ID, "Всем привет! Кто сегодня на КЗ?", 180)
    messages += text("chat-general", HubSeed.LYRA_ID, "Я после обеда, КЗ-9.", 170)
    messages += text("chat-general", HubSeed.ORION_ID, "Собираемся в 20:00, сбор в канале «Сбор».", 160)
    messages += discordResult(listOf("Вега", "Лира"), 10, 48_000, ago(120))
    messages += text("chat-event-ops", HubSeed.VEGA_ID, "Кто со мной на КЗ-10?", 90)
    messages += text("chat-trade", HubSeed.LYRA_ID, "Меняю артефакты на кредиты.", 60)
    messages += ChatMessage(
        newId("msg"), "chat-system", null, "system_notice", "Сезон 14 начался. Удачи, пилоты!", ago(240),
        systemSource = "season", systemTitle = "Сезон 14",
    )
    messages += text("dm-orion-vega", HubSeed.VEGA_ID, "Орион, возьмёшь меня в группу?", 30)
}
