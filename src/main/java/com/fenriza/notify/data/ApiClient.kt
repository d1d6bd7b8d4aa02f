/*
 * Talks to the notification backend over HTTP for every screen of the app. Each public call reads
 * the stored API address and session token from NebulaPreferences, builds a JSON or multipart
 * request, and turns the reply into an ApiResult through a parser. The Async methods hand their
 * work to execute, which runs it on one shared background thread, turns any thrown exception into
 * a failed ApiResult, and posts the result to the main thread; the Now methods do the same work on
 * the calling thread and return it directly. All traffic goes through requestRaw or
 * requestMultipartRaw, which open a fresh HttpURLConnection per call, add a Bearer header when a
 * token is given, and read the body from the success or error stream. Authorized calls stop early
 * with a 400 result when resolveAuthorizedConfig yields null, and HTTP failures go through
 * toFailure, which prefers the server's own message field over the caller's fallback text.
 */
package com.fenriza.notify.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import androidx.core.app.NotificationManagerCompat
import com.fenriza.notify.BuildConfig
import com.fenriza.notify.push.PushPayload
import com.fenriza.notify.vpn.WireGuardController
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so its executor and handler live as long as the process and are shared
 * by every call; a slow upload therefore delays every request queued after it.
 */
object ApiClient {
    /**
     * One worker thread: async requests and device status reports run one at a time, in submission
     * order, never in parallel, so two calls made back to back reach the server in that order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so execute delivers every callback on the UI thread no matter
     * which thread started the call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Sent as the limit query parameter of the channel history request; only this one page is
     * requested, and no cursor or offset is ever sent with it.
     */
    private const val CHAT_TIMELINE_PAGE_SIZE = 60

    /**
     * Registration sends the same heartbeat as any status report; the only difference is the
     * syncSource value "register" in the payload.
     */
    fun registerDeviceAsync(context: Context) {
        reportDeviceStatusAsync(context, "register")
    }

    /**
     * Fire-and-forget: the report runs on the shared executor, and runCatching discards both the
     * Boolean result and any exception, so the caller never learns whether the report arrived.
     * Only the application context is captured, so the queued task does not keep an Activity
     * alive.
     */
    fun reportDeviceStatusAsync(context: Context, source: String = "foreground_sync") {
        val appContext = context.applicationContext
        executor.execute {
            runCatching { reportDeviceStatusNow(appContext, source) }
        }
    }

    /**
     * Blocks the calling thread on network I/O, so it must run off the main thread. Returns true
     * only for a 2xx status; a connection failure or timeout is thrown out of requestRaw rather
     * than turned into false. A blank stored session token is passed as null, so the heartbeat
     * then goes out without an Authorization header.
     */
    fun reportDeviceStatusNow(context: Context, source: String = "foreground_sync"): Boolean {
        val appContext = context.applicationContext
        val preferences = NebulaPreferences(appContext)
        val apiBaseUrl = normalizeBaseUrl(preferences.apiBaseUrl)
        if (apiBaseUrl.isBlank()) return false

        val response = requestRaw(
            url = "$apiBaseUrl/v1/integrations/android/devices/heartbeat",
            method = "POST",
            sessionToken = preferences.sessionToken.ifBlank { null },
            body = buildAndroidDeviceStatePayload(appContext, source)
        )
        return response.isSuccessful()
    }

    /**
     * Reports a notification button press for a push payload. The payload's own apiBaseUrl and
     * participantId take precedence over the stored ones, so the action is posted to the address
     * carried in the push when it has one. The request carries no session token, its response is
     * ignored, and any exception is dropped by runCatching.
     */
    fun postActionAsync(
        context: Context,
        payload: PushPayload,
        action: String
    ) {
        val appContext = context.applicationContext
        executor.execute {
            runCatching {
                val preferences = NebulaPreferences(appContext)
                val apiBaseUrl = normalizeBaseUrl(payload.apiBaseUrl.ifBlank { preferences.apiBaseUrl })
                // return@runCatching ends only this background task; nothing is reported back to
                // the caller.
                if (apiBaseUrl.isBlank()) return@runCatching

                requestRaw(
                    url = "$apiBaseUrl/v1/integrations/android/actions",
                    method = "POST",
                    body = JSONObject()
                    .put("installationId", preferences.installationId)
                    .put("participantId", payload.participantId.ifBlank { preferences.participantId })
                    .put("notificationId", payload.notificationId)
                    .put("action", action)
                    .put("source", "interactive_push")
                )
            }
        }
    }

    /**
     * Needs both an address and a session token. Without them the callback gets a 400 result with
     * a hint from missingAuthMessage, and no request is made. Preferences are read inside the
     * task, so it uses the values current when the task runs, not when it was queued.
     */
    fun loadChatBootstrapAsync(
        context: Context,
        callback: (ApiResult<ChatBootstrap>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            // The elvis return ends the task early with a locally built result, so no connection
            // is opened when authorization is missing.
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatBootstrap>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            // A GET with no body; the token goes only into the Authorization header.
            val response = requestRaw("${config.apiBaseUrl}/v1/chat/bootstrap", sessionToken = config.sessionToken)
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить состояние канала.")
            }
            // JSONObject(response.body) throws on an empty or non-JSON 2xx body. execute turns
            // that into an error result with a null status code, not the HTTP code.
            ApiResult(data = parseChatBootstrap(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Reads the dashboard overview without a session token, so only the address is checked, and
     * the list can load before any access key has been activated.
     */
    fun loadPilotDirectoryAsync(
        context: Context,
        callback: (ApiResult<List<PilotDirectoryEntry>>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val apiBaseUrl = normalizeBaseUrl(NebulaPreferences(appContext).apiBaseUrl)
            if (apiBaseUrl.isBlank()) {
                return@execute ApiResult<List<PilotDirectoryEntry>>(
                    errorMessage = "Не указан адрес API.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
            // No sessionToken argument, so requestRaw adds no Authorization header.
            val response = requestRaw("$apiBaseUrl/v1/dashboard/overview")
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить состав пилотов.")
            }
            ApiResult(data = parsePilotDirectory(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Follows the same authorized GET pattern as loadChatBootstrapAsync; the reply is parsed by
     * parseWhiteStarOverview.
     */
    fun loadWhiteStarOverviewAsync(
        context: Context,
        callback: (ApiResult<WhiteStarOverview>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<WhiteStarOverview>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw("${config.apiBaseUrl}/v1/white-star/overview", sessionToken = config.sessionToken)
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить карту Белой Звезды.")
            }
            ApiResult(data = parseWhiteStarOverview(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Exchanges an access-link token for the result parsed by parseAccessLinkConsumeResult. The
     * request has no Authorization header. The token is trimmed, so whitespace pasted around it
     * does not reach the server. Nothing here writes the outcome to preferences; storing any
     * returned session is up to the callback.
     */
    fun consumeAccessLinkAsync(
        context: Context,
        authToken: String,
        callback: (ApiResult<AccessLinkConsumeResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val apiBaseUrl = normalizeBaseUrl(preferences.apiBaseUrl)
            if (apiBaseUrl.isBlank()) {
                return@execute ApiResult<AccessLinkConsumeResult>(
                    errorMessage = "Укажи адрес API в разделе доступа.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
            // The body pairs the trimmed token with this installation's id, so the server sees
            // which install is consuming the link.
            val response = requestRaw(
                url = "$apiBaseUrl/v1/auth/access-links/consume",
                method = "POST",
                body = JSONObject()
                    .put("authToken", authToken.trim())
                    .put("installationId", preferences.installationId)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось активировать ключ доступа.")
            }
            ApiResult(data = parseAccessLinkConsumeResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Same flow as consumeAccessLinkAsync, for a scanned QR token: the token is trimmed, the
     * request is unauthenticated, installationId rides along, and nothing is stored here.
     */
    fun consumeAccessQrAsync(
        context: Context,
        qrToken: String,
        callback: (ApiResult<AccessQrConsumeResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val apiBaseUrl = normalizeBaseUrl(preferences.apiBaseUrl)
            if (apiBaseUrl.isBlank()) {
                return@execute ApiResult<AccessQrConsumeResult>(
                    errorMessage = "Укажи адрес API в разделе доступа.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
            val response = requestRaw(
                url = "$apiBaseUrl/v1/auth/access-qr/consume",
                method = "POST",
                body = JSONObject()
                    .put("qrToken", qrToken.trim())
                    .put("installationId", preferences.installationId)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось принять QR-допуск.")
            }
            ApiResult(data = parseAccessQrConsumeResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * An unauthenticated GET: only the address is required, and the reply is parsed into the
     * Telegram overview.
     */
    fun loadTelegramIntegrationOverviewAsync(
        context: Context,
        callback: (ApiResult<TelegramIntegrationOverview>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val apiBaseUrl = normalizeBaseUrl(NebulaPreferences(appContext).apiBaseUrl)
            if (apiBaseUrl.isBlank()) {
                return@execute ApiResult<TelegramIntegrationOverview>(
                    errorMessage = "Укажи адрес API в разделе доступа.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
            val response = requestRaw("$apiBaseUrl/v1/integrations/telegram/overview")
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось получить данные Telegram-бота.")
            }
            ApiResult(data = parseTelegramIntegrationOverview(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Uses POST rather than GET because the installationId travels in the body. The parsed
     * ViewerVpnProfile is only handed to the callback; nothing here stores it in preferences or
     * passes it to WireGuardController.
     */
    fun loadVpnProfileAsync(
        context: Context,
        callback: (ApiResult<ViewerVpnProfile>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ViewerVpnProfile>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/vpn/profile",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject().put("installationId", preferences.installationId)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить профиль защищенного канала.")
            }
            ApiResult(data = parseViewerVpnProfile(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * First step of the code-based login. No token is needed; the server gets this installationId
     * and the parsed AccessCodeStart goes back to the caller. pollAccessCodeAsync later checks the
     * challenge by its id.
     */
    fun startAccessCodeAsync(
        context: Context,
        callback: (ApiResult<AccessCodeStart>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val apiBaseUrl = normalizeBaseUrl(preferences.apiBaseUrl)
            if (apiBaseUrl.isBlank()) {
                return@execute ApiResult<AccessCodeStart>(
                    errorMessage = "Укажи адрес API в разделе доступа.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
            val response = requestRaw(
                url = "$apiBaseUrl/v1/auth/access-codes/start",
                method = "POST",
                body = JSONObject().put("installationId", preferences.installationId)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось запросить код доступа.")
            }
            ApiResult(data = parseAccessCodeStart(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Does exactly one GET per call and keeps no polling state; any repeat or backoff is the
     * caller's job. The challenge id is trimmed and placed directly in the path.
     */
    fun pollAccessCodeAsync(
        context: Context,
        challengeId: String,
        callback: (ApiResult<AccessCodeChallenge>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val apiBaseUrl = normalizeBaseUrl(preferences.apiBaseUrl)
            if (apiBaseUrl.isBlank()) {
                return@execute ApiResult<AccessCodeChallenge>(
                    errorMessage = "Укажи адрес API в разделе доступа.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            }
            val response = requestRaw("$apiBaseUrl/v1/auth/access-codes/${challengeId.trim()}")
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось проверить код доступа.")
            }
            ApiResult(data = parseAccessCodeChallenge(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Asks for one page of CHAT_TIMELINE_PAGE_SIZE (60) messages. The channel id goes into the
     * path untouched; unlike the order ids elsewhere, it is not trimmed.
     */
    fun loadChannelMessagesAsync(
        context: Context,
        channelId: String,
        callback: (ApiResult<ChatTimeline>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatTimeline>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                "${config.apiBaseUrl}/v1/chat/channels/$channelId/messages?limit=$CHAT_TIMELINE_PAGE_SIZE",
                sessionToken = config.sessionToken
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить историю канала.")
            }
            ApiResult(data = parseChatTimeline(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Posts a message with its body trimmed. Attachments and replyToMessageId are added only when
     * present, so an empty list or a blank reply id leaves those keys out of the JSON entirely. A
     * blank body is still sent, as an empty string.
     */
    fun sendChatMessageAsync(
        context: Context,
        channelId: String,
        body: String,
        attachments: List<ChatAttachment> = emptyList(),
        replyToMessageId: String? = null,
        callback: (ApiResult<ChatPostedMessage>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatPostedMessage>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/messages",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("channelId", channelId)
                    .put("body", body.trim())
                    .apply {
                        // The attachments key is written only for a non-empty list, never as an
                        // empty array.
                        if (attachments.isNotEmpty()) {
                            put(
                                "attachments",
                                JSONArray().apply {
                                    // Each attachment becomes one JSON object with the same seven
                                    // keys. JSONObject.put with a null value removes the key, so
                                    // any field that is null is left out of that object.
                                    attachments.forEach { attachment ->
                                        put(
                                            JSONObject()
                                                .put("kind", attachment.kind)
                                                .put("url", attachment.url)
                                                .put("previewUrl", attachment.previewUrl)
                                                .put("fileName", attachment.fileName)
                                                .put("contentType", attachment.contentType)
                                                .put("width", attachment.width)
                                                .put("height", attachment.height)
                                        )
                                    }
                                }
                            )
                        }
                        // isNullOrBlank covers both null and whitespace-only ids, so neither is
                        // sent as a reply target.
                        if (!replyToMessageId.isNullOrBlank()) {
                            put("replyToMessageId", replyToMessageId)
                        }
                    }
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось отправить сообщение.")
            }
            ApiResult(data = parsePostedMessage(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Reads the whole picked image into memory with readBytes before sending, so memory use grows
     * with the file size. A null stream from the ContentResolver gives a 400 result without any
     * request. The MIME type and file name are taken from the provider where possible, and the
     * part is named photo.
     */
    fun uploadChatPhotoAsync(
        context: Context,
        uri: Uri,
        callback: (ApiResult<ChatUploadResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatUploadResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val resolver = appContext.contentResolver
            // use closes the stream even when reading fails; an exception thrown while reading is
            // caught by execute and reported as a failure.
            val fileBytes = resolver
                .openInputStream(uri)
                ?.use { it.readBytes() }
                ?: return@execute ApiResult<ChatUploadResult>(
                    errorMessage = "Не удалось прочитать выбранное фото.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            // A type the resolver reports, such as image/jpeg, is sent as is; a null or empty type
            // becomes application/octet-stream.
            val contentType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            val fileName = resolveUploadFileName(resolver, uri)
            // Upload goes through the multipart path, with its longer 20-second timeouts, instead
            // of the JSON request.
            val response = requestMultipartRaw(
                url = "${config.apiBaseUrl}/v1/chat/uploads/photo",
                sessionToken = config.sessionToken,
                fieldName = "photo",
                fileName = fileName,
                mimeType = contentType,
                payload = fileBytes
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить фото.")
            }
            ApiResult(data = parseChatUploadResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Creates a queue card message in a channel for the given red star level. The reply is parsed
     * by parsePostedMessage, the same parser used for an ordinary sent message.
     */
    fun createQueueCardAsync(
        context: Context,
        channelId: String,
        redStarLevel: Int,
        callback: (ApiResult<ChatPostedMessage>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatPostedMessage>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/queues",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("channelId", channelId)
                    .put("redStarLevel", redStarLevel)
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось создать очередь на КЗ.")
            ApiResult(data = parsePostedMessage(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Claims slotIndex on the queue card held in message messageId. The server answers with the
     * updated card, parsed as a timeline message.
     */
    fun joinQueueCardAsync(
        context: Context,
        messageId: String,
        slotIndex: Int,
        callback: (ApiResult<ChatTimelineMessage>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatTimelineMessage>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/messages/$messageId/queue/join",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject().put("slotIndex", slotIndex)
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось занять слот в очереди на КЗ.")
            ApiResult(data = parseTimelineMessage(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Sends an empty JSON body, so requestRaw still writes Content-Type and a Content-Length of 2,
     * the byte length of "{}". The updated card comes back as a timeline message.
     */
    fun leaveQueueCardAsync(
        context: Context,
        messageId: String,
        callback: (ApiResult<ChatTimelineMessage>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatTimelineMessage>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/messages/$messageId/queue/leave",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось выйти из очереди на КЗ.")
            ApiResult(data = parseTimelineMessage(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Same empty-body POST as leaveQueueCardAsync, on the extend path; the reply is the updated
     * card.
     */
    fun extendQueueCardAsync(
        context: Context,
        messageId: String,
        callback: (ApiResult<ChatTimelineMessage>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatTimelineMessage>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/messages/$messageId/queue/extend",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось продлить очередь на КЗ.")
            ApiResult(data = parseTimelineMessage(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Only the channel, title and body vary per call. Priority high, delivery mode command_alert,
     * required acknowledgement and escalation after 20 minutes are the same for every broadcast
     * sent from here.
     */
    fun createBroadcastAsync(
        context: Context,
        channelId: String,
        title: String,
        body: String,
        callback: (ApiResult<ChatBroadcastResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatBroadcastResult>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/admin/broadcast",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("channelId", channelId)
                    .put("title", title.trim())
                    .put("body", body.trim())
                    .put("priority", "high")
                    .put("deliveryMode", "command_alert")
                    .put("ackRequired", true)
                    .put("escalateAfterMinutes", 20)
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось отправить сигнал.")
            ApiResult(data = parseBroadcastResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * target and scheduledFor are sent exactly as given, while title, body and the optional ids
     * are trimmed. Each of the three optional target fields is added only when non-blank.
     * Attachments are serialized exactly as in sendChatMessageAsync. Tone and origin are fixed
     * values.
     */
    fun createCommandOrderAsync(
        context: Context,
        title: String,
        body: String,
        target: String,
        scheduledFor: String,
        directParticipantId: String? = null,
        targetChannelId: String? = null,
        targetChannelTitle: String? = null,
        attachments: List<ChatAttachment> = emptyList(),
        callback: (ApiResult<ChatCommandOrder>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatCommandOrder>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/orders",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("title", title.trim())
                    .put("body", body.trim())
                    .put("tone", "directive")
                    .put("target", target)
                    .put("origin", "android_app")
                    .put("scheduledFor", scheduledFor)
                    .apply {
                        // Each optional field is checked on its own, so any mix of direct
                        // participant, channel id and channel title can be sent.
                        if (!directParticipantId.isNullOrBlank()) put("directParticipantId", directParticipantId.trim())
                        if (!targetChannelId.isNullOrBlank()) put("targetChannelId", targetChannelId.trim())
                        if (!targetChannelTitle.isNullOrBlank()) put("targetChannelTitle", targetChannelTitle.trim())
                        if (attachments.isNotEmpty()) {
                            put(
                                "attachments",
                                JSONArray().apply {
                                    attachments.forEach { attachment ->
                                        put(
                                            JSONObject()
                                                .put("kind", attachment.kind)
                                                .put("url", attachment.url)
                                                .put("previewUrl", attachment.previewUrl)
                                                .put("fileName", attachment.fileName)
                                                .put("contentType", attachment.contentType)
                                                .put("width", attachment.width)
                                                .put("height", attachment.height)
                                        )
                                    }
                                }
                            )
                        }
                    }
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось поставить приказ.")
            ApiResult(data = parseCommandOrder(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * limit is clamped to 1..50 before it reaches the query, so 0 becomes 1 and 100 becomes 50. A
     * reply with no orders array yields an empty list. An element that is not an object makes
     * getJSONObject throw, which execute reports as an error result with a null status code.
     */
    fun getCommandOrdersAsync(
        context: Context,
        limit: Int = 20,
        callback: (ApiResult<List<ChatCommandOrder>>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<List<ChatCommandOrder>>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/orders?limit=${limit.coerceIn(1, 50)}",
                method = "GET",
                sessionToken = config.sessionToken
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось загрузить приказы.")

            val root = JSONObject(response.body)
            val items = root.optJSONArray("orders") ?: JSONArray()
            // List(size) builds the orders in array order, parsing one element per index.
            ApiResult<List<ChatCommandOrder>>(
                data = List(items.length()) { index -> parseCommandOrder(items.getJSONObject(index)) },
                statusCode = response.statusCode
            )
        }
    }

    /**
     * Asks the server to publish a scheduled order at once. The id is trimmed before it goes into
     * the path, and the reply is parsed as a mutation result rather than a full order.
     */
    fun publishCommandOrderNowAsync(
        context: Context,
        orderId: String,
        callback: (ApiResult<ChatCommandOrderMutationResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatCommandOrderMutationResult>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/orders/${orderId.trim()}/publish-now",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось отправить приказ сразу.")
            ApiResult(data = parseCommandOrderMutationResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Same shape as publishCommandOrderNowAsync, on the cancel path; the reply is parsed as a
     * mutation result.
     */
    fun cancelCommandOrderAsync(
        context: Context,
        orderId: String,
        callback: (ApiResult<ChatCommandOrderMutationResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatCommandOrderMutationResult>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)

            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/orders/${orderId.trim()}/cancel",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )

            if (!response.isSuccessful()) return@execute response.toFailure("Не удалось отменить приказ.")
            ApiResult(data = parseCommandOrderMutationResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * A POST with no body at all: requestRaw writes no output and sets no Content-Type. The reply
     * is parsed into a read receipt.
     */
    fun markChannelReadAsync(
        context: Context,
        channelId: String,
        callback: (ApiResult<ChatReadReceipt>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatReadReceipt>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/channels/$channelId/read",
                method = "POST",
                sessionToken = config.sessionToken
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось обновить статус канала.")
            }
            ApiResult(data = parseReadReceipt(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Joins the channel with an empty JSON body. The reply is parsed into the subscription result
     * that the unsubscribe, mute, unmute and direct-chat calls also return.
     */
    fun subscribeToChannelAsync(
        context: Context,
        channelId: String,
        callback: (ApiResult<ChatChannelSubscriptionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatChannelSubscriptionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/channels/$channelId/subscribe",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось вступить в канал.")
            }
            ApiResult(data = parseChannelSubscriptionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Mirror of subscribeToChannelAsync on the unsubscribe path, with the same result parser.
     */
    fun unsubscribeFromChannelAsync(
        context: Context,
        channelId: String,
        callback: (ApiResult<ChatChannelSubscriptionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatChannelSubscriptionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/channels/$channelId/unsubscribe",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось отписаться от канала.")
            }
            ApiResult(data = parseChannelSubscriptionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Success carries Unit, and the 2xx body is never parsed, so an empty reply such as 204 is
     * accepted here. The DELETE still sends an empty JSON body.
     */
    fun deleteChatMessageAsync(
        context: Context,
        messageId: String,
        callback: (ApiResult<Unit>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<Unit>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/messages/$messageId",
                method = "DELETE",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось удалить сообщение.")
            }
            ApiResult(data = Unit, statusCode = response.statusCode)
        }
    }

    /**
     * Sends only the emoji key; whether the reaction ends up added or removed is decided by the
     * server. The updated message comes back as a timeline message.
     */
    fun toggleMessageReactionAsync(
        context: Context,
        messageId: String,
        emojiKey: String,
        callback: (ApiResult<ChatTimelineMessage>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatTimelineMessage>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/messages/$messageId/reactions/toggle",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject().put("emojiKey", emojiKey)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось обновить реакцию.")
            }
            ApiResult(data = parseTimelineMessage(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * An authorized GET of the cabinet endpoint, parsed into ViewerPersonalData.
     */
    fun loadViewerPersonalDataAsync(
        context: Context,
        callback: (ApiResult<ViewerPersonalData>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ViewerPersonalData>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw("${config.apiBaseUrl}/v1/me/cabinet", sessionToken = config.sessionToken)
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить личные данные.")
            }
            ApiResult(data = parseViewerPersonalData(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Sends step and value exactly as given, without trimming, with PUT. The reply is parsed as an
     * update result rather than a full reload of the personal data.
     */
    fun updateViewerPersonalDataAsync(
        context: Context,
        step: String,
        value: String,
        callback: (ApiResult<ViewerPersonalDataUpdateResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ViewerPersonalDataUpdateResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/profile",
                method = "PUT",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("step", step)
                    .put("value", value)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось сохранить личные данные.")
            }
            ApiResult(data = parseViewerPersonalDataUpdateResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * An authorized GET of the player list, parsed into AppPlayerDirectory.
     */
    fun loadAppPlayerDirectoryAsync(
        context: Context,
        callback: (ApiResult<AppPlayerDirectory>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<AppPlayerDirectory>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw("${config.apiBaseUrl}/v1/me/app-players", sessionToken = config.sessionToken)
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить список игроков.")
            }
            ApiResult(data = parseAppPlayerDirectory(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * participantId is placed in the path without trimming; loadSelfAppPlayerProfileNow calls the
     * same endpoint for the stored id.
     */
    fun loadAppPlayerProfileAsync(
        context: Context,
        participantId: String,
        callback: (ApiResult<AppPlayerProfile>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<AppPlayerProfile>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                "${config.apiBaseUrl}/v1/me/app-players/$participantId",
                sessionToken = config.sessionToken
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось открыть карточку игрока.")
            }
            ApiResult(data = parseAppPlayerProfile(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Posts to the direct-chat endpoint for participantId with an empty body. The channel comes
     * back in the same result shape as a subscription.
     */
    fun ensureDirectChannelAsync(
        context: Context,
        participantId: String,
        callback: (ApiResult<ChatChannelSubscriptionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatChannelSubscriptionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                "${config.apiBaseUrl}/v1/chat/direct/$participantId",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось открыть личный чат.")
            }
            ApiResult(data = parseChannelSubscriptionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * targetBattles is always sent. Success returns Unit without parsing the body.
     */
    fun updateAppPlayerGoalsAsync(
        context: Context,
        participantId: String,
        targetScore: Int?,
        targetBattles: Int,
        callback: (ApiResult<Unit>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<Unit>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/app-players/$participantId/goals",
                method = "PUT",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("targetBattles", targetBattles)
                    .apply {
                        // A null targetScore is written as JSONObject.NULL, so the key is present
                        // with a JSON null; passing a plain Kotlin null to put would remove the
                        // key instead.
                        if (targetScore != null) {
                            put("targetScore", targetScore)
                        } else {
                            put("targetScore", JSONObject.NULL)
                        }
                    }
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось сохранить личную цель.")
            }
            ApiResult(data = Unit, statusCode = response.statusCode)
        }
    }

    /**
     * The action string is forwarded unchanged. Success returns Unit, and the reply body is not
     * read as JSON.
     */
    fun updateAppPlayerAccessAsync(
        context: Context,
        participantId: String,
        action: String,
        callback: (ApiResult<Unit>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<Unit>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/app-players/$participantId/access",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject().put("action", action)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось изменить доступ игрока.")
            }
            ApiResult(data = Unit, statusCode = response.statusCode)
        }
    }

    /**
     * Without a usable address and token there is no session to end, so the call reports success
     * with 204 and sends no request. The body of the reply is never parsed, and this method does
     * not clear anything in local preferences.
     */
    fun logoutAsync(
        context: Context,
        callback: (ApiResult<Unit>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<Unit>(data = Unit, statusCode = HttpURLConnection.HTTP_NO_CONTENT)
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/logout",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            // Only a status outside the accepted ones reaches toFailure; any 2xx, including 204,
            // counts as a completed logout.
            if (!response.isSuccessful() && response.statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                return@execute response.toFailure("Не удалось завершить сессию.")
            }
            ApiResult(data = Unit, statusCode = response.statusCode)
        }
    }

    /**
     * Turns off notifications for the channel with an empty-body POST. The reply is parsed as a
     * subscription result.
     */
    fun muteChannelAsync(
        context: Context,
        channelId: String,
        callback: (ApiResult<ChatChannelSubscriptionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatChannelSubscriptionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/channels/$channelId/mute",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось отключить уведомления по каналу.")
            }
            ApiResult(data = parseChannelSubscriptionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Mirror of muteChannelAsync on the unmute path.
     */
    fun unmuteChannelAsync(
        context: Context,
        channelId: String,
        callback: (ApiResult<ChatChannelSubscriptionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ChatChannelSubscriptionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/chat/channels/$channelId/unmute",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось включить уведомления по каналу.")
            }
            ApiResult(data = parseChannelSubscriptionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Follows the same read-then-multipart path as uploadChatPhotoAsync. Here the part is named
     * avatar, and the reply is parsed as avatar settings.
     */
    fun uploadAvatarAsync(
        context: Context,
        uri: Uri,
        callback: (ApiResult<ProfileAvatarSettingsResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ProfileAvatarSettingsResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val resolver = appContext.contentResolver
            // A missing stream ends with a 400 result before any upload is attempted.
            val fileBytes = resolver
                .openInputStream(uri)
                ?.use { it.readBytes() }
                ?: return@execute ApiResult<ProfileAvatarSettingsResult>(
                    errorMessage = "Не удалось прочитать выбранную картинку.",
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val contentType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            val fileName = resolveUploadFileName(resolver, uri)
            val response = requestMultipartRaw(
                url = "${config.apiBaseUrl}/v1/me/avatar",
                sessionToken = config.sessionToken,
                fieldName = "avatar",
                fileName = fileName,
                mimeType = contentType,
                payload = fileBytes
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить аватарку.")
            }
            ApiResult(data = parseProfileAvatarSettingsResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * The method is passed positionally as requestRaw's second argument. Unlike message deletion,
     * the reply must be a JSON object, because it is parsed into avatar settings.
     */
    fun deleteAvatarAsync(
        context: Context,
        callback: (ApiResult<ProfileAvatarSettingsResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<ProfileAvatarSettingsResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw("${config.apiBaseUrl}/v1/me/avatar", "DELETE", sessionToken = config.sessionToken, body = JSONObject())
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось удалить аватарку.")
            }
            ApiResult(data = parseProfileAvatarSettingsResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Runs importManualScoreNow on the shared executor and posts its result to the main thread.
     * Exceptions it lets escape are turned into failures by execute.
     */
    fun importManualScoreAsync(
        context: Context,
        totalScore: Int,
        battlesPlayed: Int,
        deltaScore: Int?,
        note: String? = null,
        callback: (ApiResult<ManualScoreImportResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            importManualScoreNow(appContext, totalScore, battlesPlayed, deltaScore, note)
        }
    }

    /**
     * Runs loadRedStarQueueOverviewNow on the shared executor, as importManualScoreAsync does for
     * score imports.
     */
    fun loadRedStarQueueOverviewAsync(
        context: Context,
        callback: (ApiResult<RsQueueOverview>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            loadRedStarQueueOverviewNow(appContext)
        }
    }

    /**
     * An authorized GET of the leaderboard, parsed into RsEventLeaderboard.
     */
    fun loadRedStarEventLeaderboardAsync(
        context: Context,
        callback: (ApiResult<RsEventLeaderboard>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<RsEventLeaderboard>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw("${config.apiBaseUrl}/v1/me/rs/leaderboard", sessionToken = config.sessionToken)
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось загрузить ТОП RS.")
            }
            ApiResult(data = parseRsEventLeaderboard(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Synchronous: it blocks the caller on network I/O. Exceptions from requestRaw or from JSON
     * parsing escape to the caller, since no execute wrapper catches them on this path.
     */
    fun loadRedStarQueueOverviewNow(context: Context): ApiResult<RsQueueOverview> {
        val appContext = context.applicationContext
        val preferences = NebulaPreferences(appContext)
        val config = resolveAuthorizedConfig(preferences)
            ?: return ApiResult<RsQueueOverview>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)
        val response = requestRaw("${config.apiBaseUrl}/v1/me/rs/queue", sessionToken = config.sessionToken)
        if (!response.isSuccessful()) {
            return response.toFailure("Не удалось загрузить очередь RS.")
        }
        return ApiResult(data = parseRsQueueOverview(JSONObject(response.body)), statusCode = response.statusCode)
    }

    /**
     * Sends one snapshot stamped with the device clock at call time. deltaScore is included only
     * when non-null. The note is trimmed and replaced by a default text when null or blank. It
     * blocks and throws in the same way as loadRedStarQueueOverviewNow.
     */
    fun importManualScoreNow(
        context: Context,
        totalScore: Int,
        battlesPlayed: Int,
        deltaScore: Int?,
        note: String? = null
    ): ApiResult<ManualScoreImportResult> {
        val appContext = context.applicationContext
        val preferences = NebulaPreferences(appContext)
        val config = resolveAuthorizedConfig(preferences)
            ?: return ApiResult<ManualScoreImportResult>(errorMessage = missingAuthMessage(preferences), statusCode = HttpURLConnection.HTTP_BAD_REQUEST)
        // Instant.toString gives an ISO-8601 UTC timestamp ending in Z, taken from the device
        // clock rather than the server.
        val capturedAt = Instant.now().toString()
        val snapshotPayload = JSONObject()
            .put("capturedAt", capturedAt)
            .put("totalScore", totalScore)
            .put("battlesPlayed", battlesPlayed)
            .apply {
                if (deltaScore != null) {
                    put("deltaScore", deltaScore)
                }
            }
        // Note handling: for "  ", trim gives "", takeUnless rejects it and the default text is
        // sent; for null, the safe call yields null and the same default applies; for " Won ",
        // "Won" is sent.
        val response = requestRaw(
            url = "${config.apiBaseUrl}/v1/me/imports/manual-score",
            method = "POST",
            sessionToken = config.sessionToken,
            body = JSONObject()
                .put("source", "manual_form")
                .put(
                    "note",
                    note?.trim().takeUnless { it.isNullOrBlank() } ?: "Android quick battle entry"
                )
                .put(
                    "snapshots",
                    JSONArray().put(snapshotPayload)
                )
        )
        if (!response.isSuccessful()) {
            return response.toFailure("Не удалось занести результат боя.")
        }
        return ApiResult(
            data = parseManualScoreImportResult(JSONObject(response.body)),
            statusCode = response.statusCode
        )
    }

    /**
     * Loads this device's own participant profile. A blank stored participantId ends with a 400
     * result before any request is made. Blocking and exceptions behave as in the other Now
     * methods.
     */
    fun loadSelfAppPlayerProfileNow(context: Context): ApiResult<AppPlayerProfile> {
        val appContext = context.applicationContext
        val preferences = NebulaPreferences(appContext)
        val config = resolveAuthorizedConfig(preferences)
            ?: return ApiResult<AppPlayerProfile>(
                errorMessage = missingAuthMessage(preferences),
                statusCode = HttpURLConnection.HTTP_BAD_REQUEST
            )
        // Trimmed before the check, so a whitespace-only id counts as missing.
        val participantId = preferences.participantId.trim()
        if (participantId.isBlank()) {
            return ApiResult<AppPlayerProfile>(
                errorMessage = "Не найден participantId для текущего устройства.",
                statusCode = HttpURLConnection.HTTP_BAD_REQUEST
            )
        }
        val response = requestRaw(
            url = "${config.apiBaseUrl}/v1/me/app-players/$participantId",
            sessionToken = config.sessionToken
        )
        if (!response.isSuccessful()) {
            return response.toFailure("Не удалось загрузить профиль пилота.")
        }
        return ApiResult(
            data = parseAppPlayerProfile(JSONObject(response.body)),
            statusCode = response.statusCode
        )
    }

    /**
     * Sends the enabled flag with PUT; the reply is parsed as a queue action result.
     */
    fun updateRedStarQueueSubscriptionAsync(
        context: Context,
        enabled: Boolean,
        callback: (ApiResult<RsQueueActionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<RsQueueActionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/rs/queue/subscription",
                method = "PUT",
                sessionToken = config.sessionToken,
                body = JSONObject().put("enabled", enabled)
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось обновить оповещения очереди RS.")
            }
            ApiResult(data = parseRsQueueActionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * The note is trimmed and sent only when something remains, so a null or blank note leaves the
     * key out.
     */
    fun createRedStarQueueRequestAsync(
        context: Context,
        redStarLevel: Int,
        note: String?,
        callback: (ApiResult<RsQueueActionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<RsQueueActionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/rs/queue/request",
                method = "POST",
                sessionToken = config.sessionToken,
                body = JSONObject()
                    .put("redStarLevel", redStarLevel)
                    .apply {
                        val trimmedNote = note?.trim()
                        if (!trimmedNote.isNullOrBlank()) {
                            put("note", trimmedNote)
                        }
                    }
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось подать заявку в очередь RS.")
            }
            ApiResult(data = parseRsQueueActionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * A POST with no body, like markChannelReadAsync. The reply is parsed as a queue action
     * result.
     */
    fun cancelRedStarQueueRequestAsync(
        context: Context,
        callback: (ApiResult<RsQueueActionResult>) -> Unit
    ) {
        val appContext = context.applicationContext
        execute(callback) {
            val preferences = NebulaPreferences(appContext)
            val config = resolveAuthorizedConfig(preferences)
                ?: return@execute ApiResult<RsQueueActionResult>(
                    errorMessage = missingAuthMessage(preferences),
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                )
            val response = requestRaw(
                url = "${config.apiBaseUrl}/v1/me/rs/queue/request/cancel",
                method = "POST",
                sessionToken = config.sessionToken
            )
            if (!response.isSuccessful()) {
                return@execute response.toFailure("Не удалось снять заявку из очереди RS.")
            }
            ApiResult(data = parseRsQueueActionResult(JSONObject(response.body)), statusCode = response.statusCode)
        }
    }

    /**
     * Every Async method that reports back funnels through here. block runs on the single executor
     * thread. Any Throwable it throws, whether I/O, timeout or JSON parsing, becomes an ApiResult
     * with the exception message, or a generic text when it has none, and a null status code. A
     * null code marks a failure that produced no HTTP status. The result is then posted to the
     * main thread, so callbacks run on the UI thread in request order.
     */
    private fun <T> execute(
        callback: (ApiResult<T>) -> Unit,
        block: () -> ApiResult<T>
    ) {
        executor.execute {
            val result = runCatching { block() }.getOrElse { error ->
                ApiResult(errorMessage = error.message ?: "Сетевая ошибка.", statusCode = null)
            }
            // Posting rather than calling directly keeps callbacks off the worker thread. The
            // callback still runs even if the screen that made the call has gone away meanwhile.
            mainHandler.post {
                callback(result)
            }
        }
    }

    /**
     * Chooses the hint from the raw stored values, in order: a blank address first, then a blank
     * token, otherwise a general message. With both blank, the user is told to set the address
     * first.
     */
    private fun missingAuthMessage(preferences: NebulaPreferences): String {
        return when {
            preferences.apiBaseUrl.isBlank() -> "Укажи адрес API в разделе доступа."
            preferences.sessionToken.isBlank() -> "Активируй ключ доступа в разделе доступа."
            else -> "Нет авторизации для мессенджера."
        }
    }

    /**
     * Returns the normalized address and trimmed token together, or null when either is blank.
     * Every authorized call stops before any I/O when it gets null.
     */
    private fun resolveAuthorizedConfig(preferences: NebulaPreferences): AuthorizedConfig? {
        val apiBaseUrl = normalizeBaseUrl(preferences.apiBaseUrl)
        val sessionToken = preferences.sessionToken.trim()
        if (apiBaseUrl.isBlank() || sessionToken.isBlank()) {
            return null
        }
        return AuthorizedConfig(
            apiBaseUrl = apiBaseUrl,
            sessionToken = sessionToken
        )
    }

    // Keeps only scheme, host and port; anything unusable falls back to the default server.
    private fun normalizeBaseUrl(value: String): String {
        val fallback = "https://notify-api.example"
        val raw = value.trim()
        if (raw.isBlank()) return fallback

        val normalizedInput = when {
            raw.startsWith("https://") || raw.startsWith("http://") -> raw
            else -> fallback
        }

        return runCatching {
            val uri = Uri.parse(normalizedInput)
            val scheme = uri.scheme?.lowercase().orEmpty()
            val host = uri.host.orEmpty()
            // This return leaves normalizeBaseUrl directly from inside the runCatching lambda; an
            // exception from parsing instead reaches getOrDefault below.
            if ((scheme != "https" && scheme != "http") || host.isBlank()) return fallback
            buildString {
                append(scheme)
                append("://")
                append(host)
                // Uri reports -1 when no port is given, so the scheme's default port stays
                // implicit and is not written out.
                if (uri.port != -1) {
                    append(":")
                    append(uri.port)
                }
            }
        }.getOrDefault(fallback)
    }

    /**
     * Builds the readiness snapshot sent with every heartbeat, reading each flag live at build
     * time. A blank participantId or pushToken becomes null, and JSONObject.put drops null values,
     * so those keys are then absent rather than empty.
     */
    private fun buildAndroidDeviceStatePayload(context: Context, source: String): JSONObject {
        val appContext = context.applicationContext
        val preferences = NebulaPreferences(appContext)

        return JSONObject()
            .put("installationId", preferences.installationId)
            .put("participantId", preferences.participantId.ifBlank { null })
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("manufacturer", Build.MANUFACTURER ?: Build.BRAND ?: "android")
            .put("model", Build.MODEL ?: Build.DEVICE ?: "device")
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("pushToken", preferences.pushToken.ifBlank { null })
            .put("notificationsGranted", notificationsGranted(context))
            .put("backgroundModeExempt", isBackgroundModeExempted(context))
            .put("vpnPermissionGranted", vpnPermissionGranted(context))
            .put("vpnProfileAssigned", preferences.vpnConfigText.isNotBlank())
            .put("vpnTunnelActive", WireGuardController.isActive())
            .put("sessionActive", preferences.sessionToken.isNotBlank())
            .put("syncSource", source)
    }

    /**
     * Reads the app-wide notification switch through NotificationManagerCompat; individual channel
     * settings are not checked here.
     */
    private fun notificationsGranted(context: Context): Boolean {
        return NotificationManagerCompat.from(context.applicationContext).areNotificationsEnabled()
    }

    /**
     * Returns false when no PowerManager is available; otherwise returns whether this package is
     * exempt from battery optimizations.
     */
    private fun isBackgroundModeExempted(context: Context): Boolean {
        val appContext = context.applicationContext
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * A null result from WireGuardController.prepare is taken as permission already granted; any
     * non-null result counts as not granted.
     */
    private fun vpnPermissionGranted(context: Context): Boolean {
        return WireGuardController.prepare(context.applicationContext) == null
    }

    /**
     * Uses the provider's display name when it is present and non-blank. A null cursor, a missing
     * column, an empty result or a blank name all yield a random avatar-<uuid>.bin name, for chat
     * photos as well as avatars.
     */
    private fun resolveUploadFileName(resolver: ContentResolver, uri: Uri): String {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // moveToFirst returns false on an empty cursor, so getString is never called with no
            // row.
            if (index >= 0 && cursor.moveToFirst()) {
                val value = cursor.getString(index)?.trim().orEmpty()
                if (value.isNotBlank()) {
                    return value
                }
            }
        }
        return "avatar-${UUID.randomUUID()}.bin"
    }

    /**
     * Does one blocking HTTP exchange and returns the status and body text for whatever status the
     * server sends; only connection-level failures and timeouts throw. The connection is
     * disconnected in finally, even when writing or reading throws.
     */
    private fun requestRaw(
        url: String,
        method: String = "GET",
        sessionToken: String? = null,
        body: JSONObject? = null
    ): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = method
                // Ten-second connect and read timeouts; a slow server surfaces as a thrown timeout
                // that the caller's wrapper handles.
                connectTimeout = 10_000
                readTimeout = 10_000
                doInput = true
                // Accept is sent on every request, since every caller that parses the reply
                // expects a JSON object.
                setRequestProperty("Accept", "application/json")
                if (!sessionToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $sessionToken")
                }
                // With a body, the JSON is encoded to UTF-8 once, so Content-Length and streaming
                // use the byte count, not the character count: {"a":"é"} is 9 characters but 10
                // bytes.
                if (body != null) {
                    val payload = body.toString().toByteArray(Charsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Charset", "utf-8")
                    setRequestProperty("Content-Length", payload.size.toString())
                    // Fixed-length mode streams the body without buffering it, and it needs the
                    // exact byte count before any byte is written.
                    setFixedLengthStreamingMode(payload.size)
                    outputStream.use { stream ->
                        stream.write(payload)
                        stream.flush()
                    }
                }
            }
            // Reading responseCode waits for the status line, so a server that accepts the body
            // but never answers fails here with the read timeout.
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null, for example when the reply
            // has no body. That case reads as empty text, so toFailure falls back to the caller's
            // message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            } ?: ""
            HttpResponse(code, text)
        } finally {
            connection.disconnect()
        }
    }

    private fun requestMultipartRaw(
        url: String,
        sessionToken: String? = null,
        fieldName: String,
        fileName: String,
        mimeType: String,
        payload: ByteArray
    ): HttpResponse {
        // A fresh random boundary per request makes it unlikely that the same sequence appears
        // inside the file bytes.
        val boundary = "----Nebula${UUID.randomUUID()}"
        val connection = URL(url).openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = "POST"
                // Timeouts are doubled to 20 seconds for file uploads.
                connectTimeout = 20_000
                readTimeout = 20_000
                doInput = true
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                if (!sessionToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $sessionToken")
                }
            }
            // Writes a single part: the opening boundary, Content-Disposition, Content-Type, a
            // blank line, the raw bytes, then the closing boundary with its trailing dashes.
            DataOutputStream(connection.outputStream).use { stream ->
                stream.writeBytes("--$boundary\r\n")
                // writeBytes keeps only the low byte of each char, so this header is encoded to
                // UTF-8 explicitly to keep non-ASCII file names intact. Double quotes become %22
                // so they cannot close the quoted filename early.
                stream.write(
                    "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${fileName.replace("\"", "%22")}\"\r\n"
                        .toByteArray(Charsets.UTF_8)
                )
                // mimeType goes through writeBytes, so only ASCII characters survive intact.
                stream.writeBytes("Content-Type: $mimeType\r\n\r\n")
                stream.write(payload)
                // The CRLF before the closing boundary ends the file data and is not counted as
                // part of the payload.
                stream.writeBytes("\r\n--$boundary--\r\n")
                stream.flush()
            }
            // Status and body are read exactly as in requestRaw, so upload failures are reported
            // in the same way.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            } ?: ""
            HttpResponse(code, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any 2xx counts, so 200, 201 and 204 are all success; redirects and everything above count as
     * failure.
     */
    private fun HttpResponse.isSuccessful(): Boolean {
        return statusCode in 200..299
    }

    /**
     * Keeps the HTTP status in the result. The message is the server's trimmed message field when
     * there is one, otherwise the caller's fallback. Example: a 403 with {"message":"Denied"}
     * gives Denied with 403, while a 502 HTML page gives the fallback with 502.
     */
    private fun <T> HttpResponse.toFailure(fallback: String): ApiResult<T> {
        return ApiResult(
            errorMessage = extractErrorMessage(body) ?: fallback,
            statusCode = statusCode
        )
    }

    /**
     * Any body that is not a JSON object, including an empty one, gives null instead of throwing,
     * so toFailure itself does not throw.
     */
    private fun extractErrorMessage(body: String): String? {
        return runCatching {
            JSONObject(body).optStringOrNull("message")
        }.getOrNull()
    }

    /**
     * A missing key and a whitespace-only value both become null, so an empty message never
     * replaces the fallback.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        return optString(name, "").trim().ifBlank { null }
    }

    /**
     * Pairs the normalized address with the trimmed token. It is only built by
     * resolveAuthorizedConfig, which rejects blank values, so both fields are non-blank.
     */
    private data class AuthorizedConfig(
        val apiBaseUrl: String,
        val sessionToken: String
    )

    /**
     * The raw status and body text; body is an empty string when the server sent nothing.
     */
    private data class HttpResponse(
        val statusCode: Int,
        val body: String
    )
}
