// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.time.Instant
import org.json.JSONObject

/**
 * Sign-in: access keys, QR tokens and access codes all end in access-links/consume, whose
 * sessionToken is the Bearer token of every later call. Refusals answer 200 with a status the app
 * understands ("invalid", "expired", "used") and a note, so it can drop a stored key.
 */
internal fun HubServer.authRoutes() {
    route("POST", "/v1/auth/access-links/consume") { request ->
        val authToken = request.requireString("authToken")
        val installationId = request.requireString("installationId")
        val key = state.accessKeys[authToken]
        val pilot = key?.let { state.pilots[it.participantId] }
        when {
            key == null || pilot == null -> ok(refusal("invalid", "Ключ доступа не найден."))
            Instant.now() >= key.expiresAt -> ok(refusal("expired", "Срок действия ключа истёк. Запроси новый у бота."))
            key.installationId.let { it != null && it != installationId } ->
                ok(refusal("used", "Этот ключ уже активирован на другом устройстве."))
            else -> {
                key.installationId = installationId
                val session = state.startSession(pilot.participantId, installationId)
                ok(
                    JSONObject()
                        .put("status", "approved")
                        .put("sessionToken", session.token)
                        .put("participantId", pilot.participantId)
                        .put("displayName", pilot.displayName)
                        .put("expiresAt", session.expiresAt.toString())
                        .put("vpnProfile", pilot.vpnProfile.toJson())
                        .put("notes", "Доступ открыт: ${pilot.displayName}.")
                )
            }
        }
    }

    route("POST", "/v1/auth/access-qr/consume") { request ->
        val qrToken = request.requireString("qrToken")
        request.requireString("installationId")
        val qr = state.qrTokens[qrToken]
        val key = qr?.let { state.accessKeys[it.authToken] }
        val pilot = key?.let { state.pilots[it.participantId] }
        when {
            qr == null || key == null || pilot == null -> ok(refusal("invalid", "QR-допуск не найден."))
            qr.usedAt != null -> ok(refusal("used", "Этот QR-допуск уже использован."))
            else -> {
                qr.usedAt = Instant.now()
                ok(
                    JSONObject()
                        .put("status", "approved")
                        .put("authToken", key.key)
                        .put("participantId", pilot.participantId)
                        .put("displayName", pilot.displayName)
                        .put("expiresAt", key.expiresAt.toString())
                        .put("notes", "QR-допуск принят.")
                )
            }
        }
    }

    route("POST", "/v1/auth/access-codes/start") { request ->
        val challenge = state.startAccessCode(request.requireString("installationId"))
        ok(
            JSONObject()
                .put("challengeId", challenge.challengeId)
                .put("status", challenge.statusAt(Instant.now()))
                .put("code", challenge.code)
                .put("expiresAt", challenge.expiresAt.toString())
                .put("pollAfterMs", ACCESS_CODE_POLL_MS)
                .put("botUrl", telegramBotUrl(challenge.code))
                .put("notes", "Отправь код боту в Telegram, чтобы войти.")
        )
    }

    route("GET", "/v1/auth/access-codes/{challengeId}") { request ->
        val challenge = state.accessCodes[request.pathParams.getValue("challengeId")]
            ?: fail(404, "Код доступа не найден.")
        val status = challenge.statusAt(Instant.now())
        val reply = JSONObject()
            .put("challengeId", challenge.challengeId)
            .put("status", status)
            .put("code", challenge.code)
            .put("expiresAt", challenge.expiresAt.toString())
            .put("botUrl", telegramBotUrl(challenge.code))
        when (status) {
            "approved" -> {
                val pilot = state.pilots.getValue(challenge.participantId!!)
                reply.put("authToken", challenge.authToken)
                    .put("participantId", pilot.participantId)
                    .put("displayName", pilot.displayName)
                    .put("notes", "Код подтверждён.")
            }
            "expired" -> reply.put("notes", "Срок действия кода истёк. Запроси новый.")
            else -> reply.put("notes", "Ждём подтверждения кода в Telegram.")
        }
        ok(reply)
    }

    route("POST", "/v1/me/logout") { request ->
        request.requireSession()
        state.sessions.remove(request.session!!.token)
        noContent()
    }

    route("GET", "/v1/integrations/telegram/overview") { _ ->
        ok(
            JSONObject()
                .put("enabled", true)
                .put("botUsername", TELEGRAM_BOT_USERNAME)
                .put("connectUrl", telegramBotUrl(null))
                .put("notes", "Бот присылает сигналы клана и подтверждает коды входа.")
        )
    }
}

/** The stand-in's bot is reached on its own base URL; it names no real host. */
private fun HubServer.telegramBotUrl(code: String?): String =
    "$baseUrl/telegram/$TELEGRAM_BOT_USERNAME" + (code?.let { "?start=$it" } ?: "")

private fun refusal(status: String, notes: String): JSONObject = JSONObject().put("status", status).put("notes", notes)

internal fun VpnProfile.toJson(): JSONObject = JSONObject()
    .put("status", "assigned")
    .put("profileId", profileId)
    .put("profileOrdinal", ordinal)
    .put("tunnelName", tunnelName)
    .put("addressCidr", addressCidr)
    .put("serverEndpoint", serverEndpoint)
    .put("configText", configText)
    .put("assignedAt", assignedAt.toString())

private const val ACCESS_CODE_POLL_MS = 3_000
private const val TELEGRAM_BOT_USERNAME = "fenriza_hub_bot"
