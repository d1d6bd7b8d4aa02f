/*
 * A stand-in for the clan hub HTTP API that the app's ApiClient talks to, for the tests and the
 * start example. It is not the real server: it runs in-process on 127.0.0.1 with a free port,
 * keeps everything in memory (HubState, seeded at start) and answers with the JSON shapes that
 * data/ApiPayloadParsers.kt reads. What a request changes stays changed for the next request.
 * Each area's endpoints live in their own file (DeviceRoutes.kt, AuthRoutes.kt, ...).
 */
package hubstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.format.DateTimeParseException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class HubServer private constructor(private val server: HttpServer, private val executor: ExecutorService) {
    val state = HubState()
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"
    private val routes = mutableListOf<Route>()

    init {
        deviceRoutes()
        authRoutes()
        playerRoutes()
        rsRoutes()
        chatRoutes()
        commandRoutes()
        directoryRoutes()
        settingsRoutes()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Registers a handler for [method] and a [pattern] such as "/v1/chat/channels/{channelId}/read". */
    internal fun route(method: String, pattern: String, handler: (HubRequest) -> HubReply) {
        routes.add(Route(method, pattern.trim('/').split('/'), handler))
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (error: HubError) {
            errorReply(error.status, error.message.orEmpty())
        } catch (error: JSONException) {
            errorReply(400, "Некорректные данные запроса.")
        } catch (error: DateTimeParseException) {
            errorReply(400, "Некорректное время в запросе.")
        } catch (error: RuntimeException) {
            errorReply(500, "Внутренняя ошибка сервера: ${error.message}")
        }
        val bytes = reply.bytes ?: reply.body?.toString()?.toByteArray(Charsets.UTF_8)
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun dispatch(exchange: HttpExchange): HubReply {
        val method = exchange.requestMethod.uppercase()
        val segments = exchange.requestURI.rawPath.trim('/').split('/')
        val raw = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type")
        val text = raw.toString(Charsets.UTF_8)
        for (route in routes) {
            if (route.method != method) continue
            val pathParams = route.match(segments) ?: continue
            // A multipart upload is read from rawBody (multipartFile), not as JSON.
            val multipart = contentType.orEmpty().startsWith("multipart/")
            val body = if (text.isBlank() || multipart) null else JSONObject(text)
            val bearerToken = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ") }
                ?.removePrefix("Bearer ")
                ?.trim()
                ?.ifBlank { null }
            return synchronized(state) {
                val session = bearerToken?.let(state::findSession)
                val request = HubRequest(
                    method = method,
                    pathParams = pathParams,
                    query = parseQuery(exchange.requestURI.rawQuery),
                    body = body,
                    bearerToken = bearerToken,
                    session = session,
                    pilot = session?.let { state.pilots[it.participantId] },
                    rawBody = raw,
                    contentType = contentType,
                )
                route.handler(request)
            }
        }
        return errorReply(404, "Метод API не найден.")
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        return rawQuery.split('&').filter { it.isNotBlank() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            decode(name) to decode(value)
        }
    }

    private class Route(
        val method: String,
        val segments: List<String>,
        val handler: (HubRequest) -> HubReply,
    ) {
        fun match(path: List<String>): Map<String, String>? {
            if (path.size != segments.size) return null
            val params = mutableMapOf<String, String>()
            for ((index, segment) in segments.withIndex()) {
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params[segment.trim('{', '}')] = decode(path[index])
                } else if (segment != path[index]) {
                    return null
                }
            }
            return params
        }
    }

    companion object {
        fun start(): HubServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val executor = Executors.newFixedThreadPool(4)
            server.executor = executor
            val hub = HubServer(server, executor)
            server.start()
            return hub
        }

        private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)
    }
}

class HubRequest(
    val method: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    /** The parsed JSON body, or null when the request had none. */
    val body: JSONObject?,
    val bearerToken: String?,
    /** The live session the Bearer token names, or null. */
    val session: Session?,
    /** The session's pilot, or null. */
    val pilot: Pilot?,
    val rawBody: ByteArray = ByteArray(0),
    val contentType: String? = null,
)

/** A JSON [body], or raw [bytes] of [contentType] (an uploaded file served back). */
class HubReply(
    val status: Int,
    val body: JSONObject?,
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
)

/** Thrown from a handler to answer [status] with {"message": ...}. */
class HubError(val status: Int, message: String) : RuntimeException(message)

internal fun ok(body: JSONObject) = HubReply(200, body)

internal fun noContent() = HubReply(204, null)

internal fun errorReply(status: Int, message: String) = HubReply(status, JSONObject().put("message", message))

internal fun fail(status: Int, message: String): Nothing = throw HubError(status, message)

/** The signed-in pilot; a missing, unknown or expired Bearer token answers 401. */
internal fun HubRequest.requireSession(): Pilot {
    if (bearerToken == null) fail(401, "Нужна авторизация: войди по ключу доступа.")
    return pilot ?: fail(401, "Сессия не найдена или истекла. Войди заново.")
}

/** Like [requireSession] for endpoints where the token is optional: null without a token. */
internal fun HubRequest.optionalSession(): Pilot? = if (bearerToken == null) null else requireSession()

internal fun HubRequest.requireBody(): JSONObject = body ?: fail(400, "Нужно тело запроса в формате JSON.")

/** A trimmed, non-blank string field of the body, or 400. */
internal fun HubRequest.requireString(key: String): String {
    return requireBody().optText(key) ?: fail(400, "Не передано поле $key.")
}

/** A trimmed string value, or null when the key is missing, JSON null or blank. */
internal fun JSONObject.optText(key: String): String? = if (isNull(key)) null else optString(key).trim().ifBlank { null }
