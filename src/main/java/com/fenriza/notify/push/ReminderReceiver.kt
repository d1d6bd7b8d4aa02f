/*
 * Implements snooze reminders. schedule sets an exact wake-up alarm that later broadcasts the
 * payload back to this receiver, which re-shows it through NotificationFactory with a reminder
 * prefix on the title.
 */
package com.fenriza.notify.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val payload = PushPayload.fromIntent(intent) ?: return
        NotificationFactory.showInteractiveNotification(
            context,
            payload.copy(title = "Напоминание: ${payload.title}"),
        )
    }

    companion object {
        fun schedule(context: Context, payload: PushPayload, minutes: Int) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            // Example: minutes = 30 gives the current wall-clock time plus 1,800,000 ms.
            val triggerAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes.toLong())
            // Request code numericId + 33 stays clear of the notification's own offsets 0 to 2.
            // Scheduling again for the same payload replaces the pending alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                payload.numericId() + 33,
                Intent(context, ReminderReceiver::class.java).apply {
                    action = PushContract.ACTION_REMIND
                    payload.fillIntent(this)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent,
            )
        }
    }
}
