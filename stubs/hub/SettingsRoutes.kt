package hubstub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * The viewer's cabinet: contacts (one field per "step": email, phone, telegram, max), the avatar
 * (a multipart upload kept in HubState.images and served from /v1/media/{imageId}) and the secure
 * channel's VPN profile.
 */
internal fun HubServer.settingsRoutes() {
    route("GET", "/v1/me/cabinet") { request ->
        val viewer = request.requireSession()
        ok(JSONObject().put("profile", contactsJson(viewer)))
    }

    route("PUT", "/v1/me/profile") { request ->
        val viewer = request.requireSession()
        val step = request.requireString("step")
        // A blank value clears the field.
        val value = request.requireBody().optText("value")
        when (step) {
            "email" -> {
                if (value != null && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value)) fail(400, "Похоже, это не email.")
                viewer.email = value
            }
            "phone" -> {
                if (value != null && value.count(Char::isDigit) !in 10..15) fail(400, "В номере телефона должно быть 10–15 цифр.")
                viewer.phone = value
            }
            "telegram" -> viewer.telegramNickname = value?.removePrefix("@")
            "max" -> viewer.maxLink = value
            else -> fail(400, "Неизвестное поле профиля.")
        }
        ok(JSONObject().put("profile", contactsJson(viewer)).put("notes", "Личные данные сохранены."))
    }

    route("POST", "/v1/me/avatar") { request ->
        val viewer = request.requireSession()
        val bytes = request.filePart("avatar")
        val contentType = when {
            bytes.startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            bytes.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            else -> fail(400, "Аватарка должна быть картинкой PNG или JPEG.")
        }
        viewer.avatarImageId?.let(state.images::remove)
        viewer.avatarImageId = state.storeImage(contentType, bytes).id
        ok(avatarJson(viewer).put("notes", "Аватарка обновлена."))
    }

    route("DELETE", "/v1/me/avatar") { request ->
        val viewer = request.requireSession()
        viewer.avatarImageId?.let(state.images::remove)
        viewer.avatarImageId = null
        ok(avatarJson(viewer).put("notes", "Аватарка удалена."))
    }

    // Images load without a session token, as image loaders fetch them.
    route("GET", "/v1/media/{imageId}") { request ->
        val image = state.images[request.pathParams.getValue("imageId")] ?: fail(404, "Файл не найден.")
        HubReply(200, null, image.bytes, image.contentType)
    }

    route("POST", "/v1/me/vpn/profile") { request ->
        val viewer = request.requireSession()
        request.requireString("installationId")
        ok(viewer.vpnProfile.toJson())
    }
}

/** The avatar's address on this hub, or null without one. */
internal fun HubServer.avatarUrl(pilot: Pilot): String? = pilot.avatarImageId?.let { "$baseUrl/v1/media/$it" }

private fun contactsJson(pilot: Pilot): JSONObject = JSONObject()
    .put("email", pilot.email)
    .put("phone", pilot.phone)
    .put("telegramNickname", pilot.telegramNickname)
    .put("maxLink", pilot.maxLink)

private fun HubServer.avatarJson(pilot: Pilot): JSONObject = JSONObject().put(
    "profile",
    JSONObject().put("avatarUrl", avatarUrl(pilot)).put("chatAvatarUrl", avatarUrl(pilot)),
)

/** The content of the multipart/form-data file part [name]. */
private fun HubRequest.filePart(name: String): ByteArray {
    val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.ifBlank { null }
        ?: fail(400, "Нужна загрузка multipart/form-data.")
    // ISO-8859-1 maps every byte to one char and back, so the file's bytes survive the split.
    for (part in String(raw, Charsets.ISO_8859_1).split("--$boundary")) {
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0 || "name=\"$name\"" !in part.substring(0, headerEnd)) continue
        return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
    fail(400, "Не передан файл $name.")
}

private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }

/** A real PNG of one colour, [size] pixels square. */
internal fun solidPng(rgb: Int, size: Int = 16): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
