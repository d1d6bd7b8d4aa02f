/*
 * Handles the acknowledge and snooze buttons. It rebuilds the payload from the intent extras, then
 * off the main thread cancels the notification, stores a last-action text and reports the action
 * to the API. Snooze also schedules a reminder 30 minutes later.
 */
package com.fenriza.notify.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.NebulaPreferences
import java.util.concurrent.Executors

class PushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val payload = PushPayload.fromIntent(intent) ?: return
        // goAsync keeps the broadcast alive until finish runs in the finally block, even if a step
        // throws.
        val pendingResult = goAsync()

        executor.execute {
            try {
                val preferences = NebulaPreferences(context)
                // Any other action does nothing.
                when (intent.action) {
                    PushContract.ACTION_ACKNOWLEDGE -> {
                        NotificationManagerCompat.from(context).cancel(payload.numericId())
                        preferences.lastAction = "Подтверждено: ${payload.title}"
                        ApiClient.postActionAsync(context, payload, "acknowledge")
                    }

                    PushContract.ACTION_SNOOZE -> {
                        NotificationManagerCompat.from(context).cancel(payload.numericId())
                        ReminderReceiver.schedule(context, payload, 30)
                        preferences.lastAction = "Отложено на 30 минут: ${payload.title}"
                        ApiClient.postActionAsync(context, payload, "snooze_30m")
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * One shared thread runs the action work in arrival order.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
