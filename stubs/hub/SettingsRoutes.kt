// Part of the stand-in clan hub server (stubs/hub, see HubServer.kt), not the real server.
package hubstub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * The viewer's cabinet: contacts (one field per "step": email, phone, telegram, max), the avatar
 * (a multipart upload kept in HubState.uploads and served from /uploads/{id}) and the secure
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
        val file = request.multipartFile("avatar", state.newId("upload"))
        val contentType = when {
            file.bytes.startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            file.bytes.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            else -> fail(400, "Аватарка должна быть картинкой PNG или JPEG.")
        }
        viewer.avatarImageId?.let(state.uploads::remove)
        viewer.avatarImageId = state.storeUpload(file.fileName, contentType, file.bytes).id
        ok(avatarJson(viewer).put("notes", "Аватарка обновлена."))
    }

    route("DELETE", "/v1/me/avatar") { request ->
        val viewer = request.requireSession()
        viewer.avatarImageId?.let(state.uploads::remove)
        viewer.avatarImageId = null
        ok(avatarJson(viewer).put("notes", "Аватарка удалена."))
    }

    route("POST", "/v1/me/vpn/profile") { request ->
        val viewer = request.requireSession()
        request.requireString("installationId")
        ok(viewer.vpnProfile.toJson())
    }
}

/** The avatar's address on this hub, or null without one. */
internal fun HubServer.avatarUrl(pilot: Pilot): String? = pilot.avatarImageId?.let { "$baseUrl/uploads/$it" }

private fun contactsJson(pilot: Pilot): JSONObject = JSONObject()
    .put("email", pilot.email)
    .put("phone", pilot.phone)
    .put("telegramNickname", pilot.telegramNickname)
    .put("maxLink", pilot.maxLink)

private fun HubServer.avatarJson(pilot: Pilot): JSONObject = JSONObject().put(
    "profile",
    JSONObject().put("avatarUrl", avatarUrl(pilot)).put("chatAvatarUrl", avatarUrl(pilot)),
)

private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }

/** A real PNG of one colour, [size] pixels square. */
internal fun solidPng(rgb: Int, size: Int = 16): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
