/*
 * Carries one alert's data from the push message to the notification, its action broadcasts and
 * reminder alarms. It is built from a RemoteMessage, copied into intent extras by fillIntent and
 * read back by fromIntent. numericId turns the string id into the int used as the notification id
 * and as the base for PendingIntent request codes.
 */
package com.fenriza.notify.push

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

data class PushPayload(
    val notificationId: String,
    val kind: String,
    val title: String,
    val body: String,
    val hqUrl: String,
    val apiBaseUrl: String,
    val participantId: String,
) {
    /**
     * Example: a hashCode of -42 becomes 42. The same notificationId always gives the same number,
     * so a reminder replaces, and a button cancels, the right notification.
     */
    fun numericId(): Int = notificationId.hashCode().let { if (it < 0) -it else it }

    fun fillIntent(intent: Intent): Intent = intent.apply {
        putExtra(PushContract.EXTRA_NOTIFICATION_ID, notificationId)
        putExtra(PushContract.EXTRA_KIND, kind)
        putExtra(PushContract.EXTRA_TITLE, title)
        putExtra(PushContract.EXTRA_BODY, body)
        putExtra(PushContract.EXTRA_HQ_URL, hqUrl)
        putExtra(PushContract.EXTRA_API_BASE_URL, apiBaseUrl)
        putExtra(PushContract.EXTRA_PARTICIPANT_ID, participantId)
    }

    companion object {
        fun fromRemoteMessage(message: RemoteMessage): PushPayload? {
            val data = message.data
            // Data keys win over the notification block. If neither source gives a title, or
            // neither gives a body, the message is rejected with null.
            val title = data["title"] ?: message.notification?.title ?: return null
            val body = data["body"] ?: message.notification?.body ?: return null

            // A missing id gets a random UUID, so such messages never replace one another. kind
            // defaults to "generic", and the URL and participant fields default to empty.
            return PushPayload(
                notificationId = data["notification_id"] ?: UUID.randomUUID().toString(),
                kind = data["type"] ?: "generic",
                title = title,
                body = body,
                hqUrl = data["hq_url"].orEmpty(),
                apiBaseUrl = data["api_base_url"].orEmpty(),
                participantId = data["participant_id"].orEmpty(),
            )
        }

        fun fromIntent(intent: Intent): PushPayload? {
            // Only id, title and body are required here. A missing kind becomes empty rather than
            // "generic".
            val notificationId = intent.getStringExtra(PushContract.EXTRA_NOTIFICATION_ID) ?: return null
            val title = intent.getStringExtra(PushContract.EXTRA_TITLE) ?: return null
            val body = intent.getStringExtra(PushContract.EXTRA_BODY) ?: return null

            return PushPayload(
                notificationId = notificationId,
                kind = intent.getStringExtra(PushContract.EXTRA_KIND).orEmpty(),
                title = title,
                body = body,
                hqUrl = intent.getStringExtra(PushContract.EXTRA_HQ_URL).orEmpty(),
                apiBaseUrl = intent.getStringExtra(PushContract.EXTRA_API_BASE_URL).orEmpty(),
                participantId = intent.getStringExtra(PushContract.EXTRA_PARTICIPANT_ID).orEmpty(),
            )
        }

        /**
         * Builds a fixed demo alert with a fresh random id, so each call posts a separate
         * notification.
         */
        fun sample(participantId: String, apiBaseUrl: String, hqUrl: String): PushPayload {
            return PushPayload(
                notificationId = UUID.randomUUID().toString(),
                kind = "artifact_match",
                title = "Оружейный артефакт появился",
                body = "Orion выставил 2 шт. за 8200 кр. Уровень 10, ветка оружия.",
                hqUrl = hqUrl,
                apiBaseUrl = apiBaseUrl,
                participantId = participantId,
            )
        }
    }
}
