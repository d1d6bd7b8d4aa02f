/*
 * Builds and posts the alert notification for a PushPayload. It first ensures the channels exist,
 * then wraps an open-URL activity intent and two broadcasts to PushActionReceiver (snooze and
 * acknowledge) in PendingIntents. The notification is posted under the payload's numericId, which
 * PushActionReceiver later uses to cancel it. ReminderReceiver calls this again to re-show a
 * snoozed alert.
 */
package com.fenriza.notify.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fenriza.notify.R

object NotificationFactory {
    fun showInteractiveNotification(context: Context, payload: PushPayload) {
        NotificationChannels.ensureCreated(context)

        // A blank hqUrl falls back to a fixed default address, so tapping always opens a page.
        val targetUrl = payload.hqUrl.ifBlank { "https://hq.example/" }
        val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Request codes come from the payload id (id, id+1, id+2), so different notifications get
        // separate PendingIntents. FLAG_UPDATE_CURRENT then refreshes only the extras of the same
        // notification's intents.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            payload.numericId(),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val snoozePendingIntent = PendingIntent.getBroadcast(
            context,
            payload.numericId() + 1,
            Intent(context, PushActionReceiver::class.java).apply {
                // The extras carry the whole payload, so the receiver can rebuild it with
                // PushPayload.fromIntent.
                action = PushContract.ACTION_SNOOZE
                payload.fillIntent(this)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val acknowledgePendingIntent = PendingIntent.getBroadcast(
            context,
            payload.numericId() + 2,
            Intent(context, PushActionReceiver::class.java).apply {
                action = PushContract.ACTION_ACKNOWLEDGE
                payload.fillIntent(this)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, PushContract.CHANNEL_HQ_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .addAction(0, context.getString(R.string.action_open_hq), openPendingIntent)
            .addAction(0, context.getString(R.string.action_snooze), snoozePendingIntent)
            .addAction(0, context.getString(R.string.action_acknowledge), acknowledgePendingIntent)
            .build()

        // On Android 13 and later, if POST_NOTIFICATIONS is not granted, the notification is built
        // but never posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Any exception from notify is swallowed, leaving no notification and no error.
        runCatching {
            NotificationManagerCompat.from(context).notify(payload.numericId(), notification)
        }
    }
}
