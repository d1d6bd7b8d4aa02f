/*
 * Handles push-service callbacks. A new token is saved to preferences, sent for device
 * registration and triggers an immediate status sync. Each incoming message is turned into a
 * PushPayload and shown as an interactive notification.
 */
package com.fenriza.notify.push

import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.device.DeviceStatusSyncWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NebulaMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NebulaPreferences(applicationContext).pushToken = token
        ApiClient.registerDeviceAsync(applicationContext)
        DeviceStatusSyncWorker.enqueueImmediate(applicationContext, "push_token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Messages without a title or body give null and are dropped without showing anything.
        val payload = PushPayload.fromRemoteMessage(message) ?: return
        NotificationFactory.showInteractiveNotification(applicationContext, payload)
    }
}
