/*
 * Registers the two notification channels the app posts to. One is a high-importance alert channel
 * named from string resources; the other is a low-importance channel for RS EVENT status, with no
 * sound and no badge.
 */
package com.fenriza.notify.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.fenriza.notify.R

object NotificationChannels {
    fun ensureCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        val alertsChannel = NotificationChannel(
            PushContract.CHANNEL_HQ_ALERTS,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_description)
        }
        val rsStatusChannel = NotificationChannel(
            PushContract.CHANNEL_RS_EVENT_STATUS,
            "RS EVENT",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Таймер RS EVENT и быстрый ввод результата КЗ"
            setSound(null, null)
            setShowBadge(false)
        }

        // Creating a channel whose id already exists is allowed and only updates its name and
        // description. That makes it harmless for NotificationFactory to call this before every
        // notification.
        manager.createNotificationChannel(alertsChannel)
        manager.createNotificationChannel(rsStatusChannel)
    }
}
