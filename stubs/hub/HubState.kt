// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Ids, keys and tokens of the seeded world, for tests and the start example. Orion is the officer;
 * Vega and Lyra are plain pilots.
 */
object HubSeed {
    const val SEASON_ID = "season-14"
    const val ORION_ID = "pilot-orion"
    const val VEGA_ID = "pilot-vega"
    const val LYRA_ID = "pilot-lyra"
    const val ORION_KEY = "key-orion"
    const val VEGA_KEY = "key-vega"
    const val LYRA_KEY = "key-lyra"

    /** Lyra's old key, past its expiry: consuming it answers status "expired". */
    const val EXPIRED_KEY = "key-expired"

    /** Vega's key already activated on another installation: consuming it answers status "used". */
    const val USED_KEY = "key-used"
    const val ORION_QR = "qr-orion"
    const val VEGA_QR = "qr-vega"
    const val LYRA_QR = "qr-lyra"
}

class Season(val id: String, var title: String, var startsAt: Instant, var endsAt: Instant) {
    fun statusAt(now: Instant): String = when {
        now < startsAt -> "scheduled"
        now >= endsAt -> "closed"
        else -> "live"
    }
}

class Pilot(
    val participantId: String,
    var displayName: String,
    /** "leader", "officer" or "player"; the app gives leaders and officers the command tools. */
    var role: String,
    var redStarLevel: Int?,
    var targetScore: Int?,
    var targetBattles: Int,
    var rsNotificationsEnabled: Boolean,
    val vpnProfile: VpnProfile,
) {
    var status = "active"

    /** From the pilot's latest score snapshot (see HubState.importScores). */
    var totalScore = 0
    var battlesPlayed = 0
    var lastSnapshotAt: Instant? = null

    /** The cabinet's contacts (PUT /v1/me/profile), the avatar in [HubState.uploads], the last sign-in. */
    var email: String? = null
    var phone: String? = null
    var telegramNickname: String? = null
    var maxLink: String? = null
    var avatarImageId: String? = null
    var lastAppSeenAt: Instant? = null

    val isOfficer: Boolean get() = role == "officer" || role == "leader"
}

class VpnProfile(
    val profileId: String,
    val ordinal: Int,
    val tunnelName: String,
    val addressCidr: String,
    val serverEndpoint: String,
    val configText: String,
    val assignedAt: Instant,
)

/**
 * A pilot's access key. The first installation that consumes it keeps it: it may consume it again
 * (session recovery), any other installation gets status "used".
 */
class AccessKey(val key: String, val participantId: String, var expiresAt: Instant) {
    var installationId: String? = null
}

/** A one-time QR token that hands out an access key. */
class QrToken(val token: String, val authToken: String) {
    var usedAt: Instant? = null
}

class Session(val token: String, val participantId: String, val installationId: String, val expiresAt: Instant)

/** A code the user confirms with the Telegram bot; the bot is played by HubState.approveAccessCode. */
class AccessCodeChallenge(val challengeId: String, val code: String, val installationId: String, val expiresAt: Instant) {
    var participantId: String? = null
    var authToken: String? = null

    fun statusAt(now: Instant): String = when {
        authToken != null -> "approved"
        now >= expiresAt -> "expired"
        else -> "pending"
    }
}

/** A device heartbeat as received; [participantId] is the pilot of the Bearer session, if any. */
class Heartbeat(val installationId: String, val participantId: String?, val body: JSONObject, val receivedAt: Instant)

class NotificationAction(
    val installationId: String,
    val participantId: String?,
    val notificationId: String,
    val action: String,
    val source: String?,
    val receivedAt: Instant,
)

/** A chat channel; [members] null means every pilot sees it. Direct channels are titled per viewer. */
class Channel(
    val id: String,
    val slug: String,
    val title: String,
    val kind: String,
    val visibility: String,
    val space: String,
    val members: Set<String>? = null,
)

/** One pilot's view of one channel. */
class ChannelMembership {
    var subscribed = true
    var muted = false
    var unreadCount = 0
    var mentionUnreadCount = 0
}

/** A message that needs the pilot's acknowledgement; it escalates at [escalateAt] unless acknowledged. */
class Delivery(val participantId: String, val channelId: String, val escalateAt: Instant) {
    var acknowledgedAt: Instant? = null
}

class ScoreSnapshot(val capturedAt: Instant, val totalScore: Int, val battlesPlayed: Int, val deltaScore: Int?)

class ScoreImport(
    val importId: String,
    val participantId: String,
    val seasonId: String,
    val source: String,
    val note: String,
    val snapshots: List<ScoreSnapshot>,
    val receivedAt: Instant,
)

class RsRequest(
    val id: String,
    val seasonId: String,
    val participantId: String,
    val redStarLevel: Int,
    val note: String?,
    val createdAt: Instant,
) {
    /** "waiting" while queued; later states are set by the queue's actions. */
    var status = "waiting"
    var matchedAt: Instant? = null
}

/** A Red Star group formed from [requests], the waiting requests of one level, oldest first. */
class RsMatch(val id: String, val seasonId: String, val redStarLevel: Int, val matchedAt: Instant, val requests: List<RsRequest>)

/**
 * The hub's whole world, in memory. Every request runs under this object's lock, so tests that
 * read it while the app may still be calling should do so in `synchronized(state) { ... }`.
 */
class HubState {
    /** How long a new access code stays pending; set it short to see codes expire. */
    var accessCodeLifetime: Duration = Duration.ofMinutes(5)
    var sessionLifetime: Duration = Duration.ofDays(30)
    var accessKeyLifetime: Duration = Duration.ofDays(90)

    /** How many pilots waiting at one Red Star level form a group: a trio, as the app says. */
    val rsMatchSize = 3

    /** How long a formed group stays its members' active match in the queue overview. */
    var rsMatchActiveFor: Duration = Duration.ofHours(1)

    private val seededAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private val random = SecureRandom()
    private var nextId = 1

    val season = Season(
        id = HubSeed.SEASON_ID,
        title = "Сезон 14",
        startsAt = seededAt.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofDays(10)),
        endsAt = seededAt.truncatedTo(ChronoUnit.HOURS).plus(Duration.ofDays(4)),
    )
    val pilots = linkedMapOf<String, Pilot>()
    val accessKeys = linkedMapOf<String, AccessKey>()
    val qrTokens = linkedMapOf<String, QrToken>()
    val sessions = linkedMapOf<String, Session>()

    /** By challengeId. */
    val accessCodes = linkedMapOf<String, AccessCodeChallenge>()

    /** By installationId: each device's latest heartbeat. */
    val devices = linkedMapOf<String, Heartbeat>()
    val heartbeats = mutableListOf<Heartbeat>()
    val actions = mutableListOf<NotificationAction>()
    val channels = linkedMapOf<String, Channel>()

    /** By (channelId, participantId); see [membership]. */
    val memberships = mutableMapOf<Pair<String, String>, ChannelMembership>()
    val deliveries = mutableListOf<Delivery>()

    /** Chat messages of every channel, oldest first (ChatState.kt). */
    val messages = mutableListOf<ChatMessage>()

    /** Chat photos by id. */
    val uploads = linkedMapOf<String, Upload>()

    val scoreImports = mutableListOf<ScoreImport>()
    val rsRequests = mutableListOf<RsRequest>()
    val rsMatches = mutableListOf<RsMatch>()

    /** Officers' orders, oldest first (CommandState.kt). */
    val commandOrders = mutableListOf<CommandOrder>()

    /** The current White Star operation, seeded with its battlefield. */
    var whiteStar: WhiteStarOperation? = null

    init {
        addPilot(HubSeed.ORION_ID, "Орион", "officer", 11, 250_000, 60, rsNotifications = true)
        addPilot(HubSeed.VEGA_ID, "Вега", "player", 10, 150_000, 40, rsNotifications = false)
        addPilot(HubSeed.LYRA_ID, "Лира", "player", 9, null, 30, rsNotifications = false)
        val dayAgo = seededAt.minus(Duration.ofDays(1))
        importScores(HubSeed.ORION_ID, "manual_form", "Итоги прошлой недели", listOf(ScoreSnapshot(dayAgo, 182_400, 38, null)))
        importScores(HubSeed.VEGA_ID, "manual_form", "Итоги прошлой недели", listOf(ScoreSnapshot(dayAgo, 96_500, 21, null)))
        importScores(HubSeed.LYRA_ID, "manual_form", "Итоги прошлой недели", listOf(ScoreSnapshot(dayAgo, 41_200, 12, null)))
        // Yesterday's Red Star run: a trio formed at level 10 and two results entered after it
        // (older than the weekly totals above, so those stay the pilots' totals).
        val runAt = seededAt.minus(Duration.ofHours(30))
        requestRs(HubSeed.VEGA_ID, 10, "Есть место под артефакты", runAt)
        requestRs(HubSeed.LYRA_ID, 10, null, runAt.plusSeconds(240))
        requestRs(HubSeed.ORION_ID, 10, null, runAt.plusSeconds(600))
        val resultAt = runAt.plus(Duration.ofMinutes(40))
        importScores(HubSeed.VEGA_ID, "manual_form", "КЗ-10", listOf(ScoreSnapshot(resultAt, 90_200, 20, 48_000)))
        importScores(HubSeed.LYRA_ID, "manual_form", "КЗ-10", listOf(ScoreSnapshot(resultAt, 38_000, 11, 31_500)))
        // Vega and Lyra have used the app before; Orion's contacts are half filled in.
        pilots.getValue(HubSeed.ORION_ID).apply {
            email = "orion@fenriza.example"
            telegramNickname = "orion_fenriza"
        }
        pilots.getValue(HubSeed.VEGA_ID).lastAppSeenAt = seededAt.minus(Duration.ofHours(2))
        pilots.getValue(HubSeed.LYRA_ID).apply {
            lastAppSeenAt = dayAgo
            avatarImageId = storeUpload("avatar.png", "image/png", solidPng(0x3FB68B)).id
        }

        val keyExpiry = seededAt.plus(accessKeyLifetime)
        addAccessKey(HubSeed.ORION_KEY, HubSeed.ORION_ID, keyExpiry)
        addAccessKey(HubSeed.VEGA_KEY, HubSeed.VEGA_ID, keyExpiry)
        addAccessKey(HubSeed.LYRA_KEY, HubSeed.LYRA_ID, keyExpiry)
        addAccessKey(HubSeed.EXPIRED_KEY, HubSeed.LYRA_ID, seededAt.minus(Duration.ofDays(2)))
        addAccessKey(HubSeed.USED_KEY, HubSeed.VEGA_ID, keyExpiry).installationId = "installation-retired-phone"
        addQrToken(HubSeed.ORION_QR, HubSeed.ORION_KEY)
        addQrToken(HubSeed.VEGA_QR, HubSeed.VEGA_KEY)
        addQrToken(HubSeed.LYRA_QR, HubSeed.LYRA_KEY)

        addChannel(Channel("chat-general", "general", "Общее", "general", "open", "Клан"))
        addChannel(Channel("chat-event-ops", "event-ops", "Сбор", "event_ops", "open", "Клан"))
        addChannel(Channel("chat-trade", "artifact-exchange", "Биржа", "trade", "open", "Клан"))
        addChannel(Channel("chat-system", "system-signals", "Сигналы", "system", "open", "Клан"))
        addChannel(Channel("chat-white-star", "white-star-bz1", "БЗ-1", "white_star_team", "restricted", "Белая звезда"))
        addChannel(directChannel(HubSeed.ORION_ID, HubSeed.VEGA_ID))
        addChannel(directChannel(HubSeed.ORION_ID, HubSeed.LYRA_ID))
        seedChat(seededAt)
        seedWhiteStar(seededAt)
    }

    @Synchronized
    fun newId(prefix: String): String = "$prefix-${nextId++}"

    /** Mints a new access key for [participantId], as the bot does when it approves a code. */
    @Synchronized
    fun issueAccessKey(participantId: String): String {
        require(participantId in pilots) { "unknown pilot $participantId" }
        val key = "key-" + UUID.randomUUID().toString().take(12)
        addAccessKey(key, participantId, Instant.now().plus(accessKeyLifetime))
        return key
    }

    /** Starts a pending access-code challenge for an installation; it expires after [accessCodeLifetime]. */
    @Synchronized
    fun startAccessCode(installationId: String): AccessCodeChallenge {
        val now = Instant.now()
        val pendingCodes = accessCodes.values.filter { it.statusAt(now) == "pending" }.map { it.code }.toSet()
        var code: String
        do {
            code = "%06d".format(random.nextInt(1_000_000))
        } while (code in pendingCodes)
        val challenge = AccessCodeChallenge(newId("challenge"), code, installationId, now.plus(accessCodeLifetime))
        accessCodes[challenge.challengeId] = challenge
        return challenge
    }

    /**
     * Stands in for the Telegram bot a user confirms a code with: approves the pending challenge
     * with [code] for [participantId] and gives it a new access key, which is returned.
     */
    @Synchronized
    fun approveAccessCode(code: String, participantId: String): String {
        val now = Instant.now()
        val challenge = accessCodes.values.firstOrNull { it.code == code && it.statusAt(now) == "pending" }
            ?: error("no pending access code $code")
        val key = issueAccessKey(participantId)
        challenge.participantId = participantId
        challenge.authToken = key
        return key
    }

    @Synchronized
    fun startSession(participantId: String, installationId: String): Session {
        val session = Session(
            token = "session-" + UUID.randomUUID(),
            participantId = participantId,
            installationId = installationId,
            expiresAt = Instant.now().plus(sessionLifetime),
        )
        sessions[session.token] = session
        pilots[participantId]?.lastAppSeenAt = Instant.now()
        return session
    }

    /** The live session for [token]; an expired one is dropped. */
    @Synchronized
    fun findSession(token: String): Session? {
        val session = sessions[token] ?: return null
        if (Instant.now() >= session.expiresAt) {
            sessions.remove(token)
            return null
        }
        return session
    }

    /**
     * Stores an import into the live season. The pilot's totals follow the newest snapshot, unless
     * an earlier import already holds a newer one.
     */
    @Synchronized
    fun importScores(participantId: String, source: String, note: String, snapshots: List<ScoreSnapshot>): ScoreImport {
        val pilot = pilots.getValue(participantId)
        val scoreImport = ScoreImport(newId("import"), participantId, season.id, source, note, snapshots, Instant.now())
        scoreImports.add(scoreImport)
        val latest = snapshots.maxByOrNull { it.capturedAt }
        if (latest != null && pilot.lastSnapshotAt.let { it == null || it <= latest.capturedAt }) {
            pilot.totalScore = latest.totalScore
            pilot.battlesPlayed = latest.battlesPlayed
            pilot.lastSnapshotAt = latest.capturedAt
        }
        return scoreImport
    }

    /**
     * Queues [participantId] at [redStarLevel]. When [rsMatchSize] requests wait at that level,
     * the oldest of them form a group and stop waiting.
     */
    @Synchronized
    fun requestRs(participantId: String, redStarLevel: Int, note: String?, now: Instant = Instant.now()): RsRequest {
        val request = RsRequest(newId("rs-request"), season.id, participantId, redStarLevel, note, now)
        rsRequests.add(request)
        val waiting = rsRequests.filter { it.seasonId == season.id && it.status == "waiting" && it.redStarLevel == redStarLevel }
        if (waiting.size >= rsMatchSize) {
            val members = waiting.sortedBy { it.createdAt }.take(rsMatchSize)
            members.forEach {
                it.status = "matched"
                it.matchedAt = now
            }
            rsMatches.add(RsMatch(newId("rs-match"), season.id, redStarLevel, now, members))
        }
        return request
    }

    /** The group [participantId] was matched into within [rsMatchActiveFor], if any. */
    @Synchronized
    fun activeRsMatch(participantId: String, now: Instant = Instant.now()): RsMatch? =
        rsMatches.lastOrNull { match ->
            match.seasonId == season.id && now < match.matchedAt.plus(rsMatchActiveFor) &&
                match.requests.any { it.participantId == participantId }
        }

    /** Keeps an uploaded file, served back at /uploads/{id}. */
    @Synchronized
    fun storeUpload(fileName: String, contentType: String, bytes: ByteArray): Upload {
        val upload = Upload(newId("upload"), fileName, contentType, bytes)
        uploads[upload.id] = upload
        return upload
    }

    @Synchronized
    fun membership(channelId: String, participantId: String): ChannelMembership =
        memberships.getOrPut(channelId to participantId) { ChannelMembership() }

    @Synchronized
    fun visibleChannels(participantId: String): List<Channel> =
        channels.values.filter { it.members == null || participantId in it.members }

    /** A direct channel is titled with the other pilot's name. */
    @Synchronized
    fun channelTitleFor(channel: Channel, viewerId: String): String {
        if (channel.kind != "direct") return channel.title
        val otherId = channel.members.orEmpty().firstOrNull { it != viewerId }
        return otherId?.let { pilots[it]?.displayName } ?: channel.title
    }

    /** 1-based place by total score in the season, or null for a pilot who is not active. */
    @Synchronized
    fun rankOf(participantId: String): Int? {
        val ranked = pilots.values.filter { it.status == "active" }.sortedByDescending { it.totalScore }
        return ranked.indexOfFirst { it.participantId == participantId }.takeIf { it >= 0 }?.plus(1)
    }

    private fun addPilot(
        participantId: String,
        displayName: String,
        role: String,
        redStarLevel: Int,
        targetScore: Int?,
        targetBattles: Int,
        rsNotifications: Boolean,
    ) {
        val ordinal = pilots.size + 1
        val address = "10.77.0.${ordinal + 1}"
        val configText = """
            [Interface]
            PrivateKey = ${randomWireGuardKey()}
            Address = $address/32
            DNS = 10.77.0.1

            [Peer]
            PublicKey = ${randomWireGuardKey()}
            AllowedIPs = 10.77.0.0/24
            Endpoint = 127.0.0.1:51820
            PersistentKeepalive = 25
        """.trimIndent()
        val vpnProfile = VpnProfile(
            profileId = "vpn-$participantId",
            ordinal = ordinal,
            tunnelName = "fenriza",
            addressCidr = "$address/32",
            serverEndpoint = "127.0.0.1:51820",
            configText = configText,
            assignedAt = seededAt,
        )
        pilots[participantId] =
            Pilot(participantId, displayName, role, redStarLevel, targetScore, targetBattles, rsNotifications, vpnProfile)
    }

    private fun addAccessKey(key: String, participantId: String, expiresAt: Instant): AccessKey {
        val accessKey = AccessKey(key, participantId, expiresAt)
        accessKeys[key] = accessKey
        return accessKey
    }

    private fun addQrToken(token: String, authToken: String) {
        qrTokens[token] = QrToken(token, authToken)
    }

    private fun addChannel(channel: Channel) {
        channels[channel.id] = channel
    }

    internal fun directChannel(firstId: String, secondId: String): Channel {
        val slug = "dm-${firstId.removePrefix("pilot-")}-${secondId.removePrefix("pilot-")}"
        return Channel(slug, slug, "Личные сообщения", "direct", "private", "Личные", setOf(firstId, secondId))
    }

    private fun randomWireGuardKey(): String =
        Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
}
