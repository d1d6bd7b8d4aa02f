/*
 * Keeps one ongoing, silent RS EVENT status notification in the shade, rebuilt in full on each
 * sync from an RsQueueOverview and the newest stored auto or manual result. refreshFromServerAsync
 * fetches the overview on a background thread and hands it to sync. recordAutoResult and
 * recordManualResult only store text and a timestamp in NebulaPreferences, and the next sync reads
 * them. The notification's reply action sends typed text to RsEventShadeReceiver, and a blank
 * session token removes the notification through clear.
 */
package com.fenriza.notify.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.fenriza.notify.MainActivity
import com.fenriza.notify.R
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.data.RsQueueOverview
import java.time.Instant
import java.util.concurrent.Executors

object RsEventShadeNotification {
    /**
     * A fixed id, so each notify replaces the same notification instead of stacking new ones, and
     * clear cancels exactly that one.
     */
    private const val NOTIFICATION_ID = 41117
    /**
     * A single worker thread, so refreshes run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun sync(context: Context, overview: RsQueueOverview?) {
        val appContext = context.applicationContext
        val prefs = NebulaPreferences(appContext)
        if (prefs.sessionToken.isBlank()) {
            clear(appContext)
            return
        }
        // On Android 13 and above without notification permission it returns without posting or
        // clearing, so a notification already shown stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        NotificationChannels.ensureCreated(appContext)

        val openAppIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(PushContract.EXTRA_RS_SHADE_LAUNCH_ACTION, PushContract.RS_SHADE_LAUNCH_EVENT_OPS)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. The same
        // intent backs both the tap and the СБОР action.
        val openAppPendingIntent = PendingIntent.getActivity(
            appContext,
            8001,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val quickEntryIntent = Intent(appContext, RsEventShadeReceiver::class.java).apply {
            action = RsEventShadeReceiver.ACTION_RS_QUICK_ENTRY
        }
        // Mutable so the system can attach the RemoteInput reply text.
        val quickEntryPendingIntent = PendingIntent.getBroadcast(
            appContext,
            8002,
            quickEntryIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // The hint shows the format that parseQuickEntry in the receiver accepts: a level and a
        // score separated by whitespace.
        val quickEntryRemoteInput = RemoteInput.Builder(
            RsEventShadeReceiver.EXTRA_RS_QUICK_ENTRY_TEXT,
        )
            .setLabel("11 55000")
            .build()

        val timerState = buildTimerState(overview)
        val queueLine = buildQueueLine(overview)
        val latestResult = buildLatestNotice(prefs)
        // Only non-null parts are joined. For example, a timer label and a queue line with no
        // stored result give two lines.
        val contentText = listOfNotNull(timerState.label, queueLine, latestResult)
            .joinToString(separator = "\n")
            .ifBlank { "Открой приложение, чтобы синхронизировать RS EVENT." }

        val builder = NotificationCompat.Builder(appContext, PushContract.CHANNEL_RS_EVENT_STATUS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("RS EVENT")
            .setContentText(timerState.label ?: "Статус RS EVENT")
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(openAppPendingIntent)
            .addAction(
                NotificationCompat.Action.Builder(
                    0,
                    "Ввести КЗ",
                    quickEntryPendingIntent,
                )
                    .addRemoteInput(quickEntryRemoteInput)
                    .build(),
            )
            .addAction(0, "СБОР", openAppPendingIntent)

        // With a target time, the system shows a live countdown to it, and setShowWhen(true)
        // overrides the false set above. Without a target, no time is shown.
        timerState.targetEpochMs?.let { target ->
            builder
                .setUsesChronometer(true)
                .setShowWhen(true)
                .setWhen(target)
                .setChronometerCountDown(true)
        }

        overview?.seasonTitle?.takeIf { it.isNotBlank() }?.let { seasonTitle ->
            builder.setSubText(seasonTitle)
        }

        NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Runs the fetch off the caller's thread. sync still runs when data is null (an unreachable
     * hub included) and then shows the no-data label with no queue line.
     */
    fun refreshFromServerAsync(context: Context) {
        val appContext = context.applicationContext
        // The fetch blocks this worker thread, not the caller's, and a later refresh waits until
        // this sync has finished.
        executor.execute {
            val result = runCatching { ApiClient.loadRedStarQueueOverviewNow(appContext) }.getOrNull()
            sync(appContext, result?.data)
        }
    }

    fun recordAutoResult(context: Context, text: String) {
        val appContext = context.applicationContext
        val prefs = NebulaPreferences(appContext)
        val normalized = text.trim()
        // Identical repeated text is ignored, so its timestamp does not move forward and a newer
        // manual entry keeps priority in buildLatestNotice.
        if (normalized.isBlank() || prefs.lastRsAutoResultText == normalized) {
            return
        }
        prefs.lastRsAutoResultText = normalized
        prefs.lastRsAutoResultAt = System.currentTimeMillis()
    }

    /**
     * Unlike recordAutoResult, repeated text is stored again with a fresh timestamp, so it wins
     * over an older auto result.
     */
    fun recordManualResult(context: Context, text: String) {
        val appContext = context.applicationContext
        val prefs = NebulaPreferences(appContext)
        val normalized = text.trim()
        if (normalized.isBlank()) {
            return
        }
        prefs.lastRsManualResultText = normalized
        prefs.lastRsManualResultAt = System.currentTimeMillis()
    }

    fun clear(context: Context) {
        NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
    }

    private fun buildQueueLine(overview: RsQueueOverview?): String? {
        if (overview == null) {
            return null
        }
        // The order sets priority: a formed match hides the user's own request, which hides the
        // waiting list. Only the first waiting entry is shown, so list order decides which level
        // appears.
        return when {
            overview.activeMatch != null -> "Матч собран: КЗ-${overview.activeMatch.redStarLevel}"
            overview.activeRequest != null -> "Твоя заявка: КЗ-${overview.activeRequest.redStarLevel}"
            overview.waitingByLevel.isNotEmpty() -> {
                val top = overview.waitingByLevel.first()
                "Очередь: КЗ-${top.redStarLevel} • ждут ${top.waitingCount}"
            }
            else -> "Сбор пуст"
        }
    }

    private fun buildLatestNotice(prefs: NebulaPreferences): String? {
        val autoAt = prefs.lastRsAutoResultAt
        val manualAt = prefs.lastRsManualResultAt
        return when {
            // Timestamps at or below zero mean nothing was recorded, and ties go to the auto
            // result. For example, autoAt 1000 and manualAt 2000 pick the manual text. If the
            // chosen text is blank, the result is null even when the other text exists.
            autoAt <= 0L && manualAt <= 0L -> null
            autoAt >= manualAt -> prefs.lastRsAutoResultText.takeIf { it.isNotBlank() }?.let { "Авто: $it" }
            else -> prefs.lastRsManualResultText.takeIf { it.isNotBlank() }?.let { "Ввод: $it" }
        }
    }

    private fun buildTimerState(overview: RsQueueOverview?): TimerState {
        if (overview == null) {
            return TimerState("Нет данных RS EVENT", null)
        }
        // Only live and scheduled get a countdown target, and only when their timestamp parses.
        // Every other status, including unknown ones, gives a label with no timer.
        return when (overview.seasonStatus) {
            "live" -> TimerState("До конца события", parseEpochMs(overview.endsAt))
            "scheduled" -> TimerState("До старта события", parseEpochMs(overview.startsAt))
            "closed" -> TimerState("Событие закрыто", null)
            else -> TimerState("RS EVENT вне окна", null)
        }
    }

    /**
     * Text that Instant.parse rejects gives null instead of throwing, which drops the countdown
     * instead of failing sync.
     */
    internal fun parseEpochMs(value: String?): Long? {
        if (value.isNullOrBlank()) {
            return null
        }
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    private data class TimerState(
        val label: String?,
        val targetEpochMs: Long?,
    )
}
