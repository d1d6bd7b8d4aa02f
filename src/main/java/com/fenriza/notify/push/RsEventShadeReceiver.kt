/*
 * Handles the text typed into the notification's quick-entry reply. It parses a level and a score,
 * reads the current profile, writes back an updated total and battle count through ApiClient, and
 * stores the outcome as a manual result. The work runs on a background thread under goAsync. Every
 * path, success or failure, ends by asking RsEventShadeNotification to refresh, so the shade shows
 * the new message.
 */
package com.fenriza.notify.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ApiResult
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executors

class RsEventShadeReceiver : BroadcastReceiver() {
    companion object {
        /**
         * These mirror the PushContract keys, so the PendingIntent and RemoteInput built in
         * RsEventShadeNotification match what this receiver checks.
         */
        const val ACTION_RS_QUICK_ENTRY = PushContract.ACTION_RS_QUICK_ENTRY
        const val EXTRA_RS_QUICK_ENTRY_TEXT = PushContract.EXTRA_RS_QUICK_ENTRY_TEXT
        /**
         * One thread handles replies in order, so a second reply reads the profile only after the
         * first reply's save call has returned.
         */
        private val executor = Executors.newSingleThreadExecutor()
        private val whitespaceRegex = Regex("\\s+")
        private val nonDigitRegex = Regex("[^\\d]")
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RS_QUICK_ENTRY) {
            return
        }

        // goAsync keeps the broadcast alive past onReceive, and finish in the finally block
        // releases it on every path, including exceptions.
        val pendingResult = goAsync()
        executor.execute {
            try {
                val results = RemoteInput.getResultsFromIntent(intent)
                val input = results?.getCharSequence(EXTRA_RS_QUICK_ENTRY_TEXT)?.toString()
                    ?.trim()
                    .orEmpty()
                val parsed = parseQuickEntry(input)
                if (parsed == null) {
                    RsEventShadeNotification.recordManualResult(
                        context,
                        "не понял ввод, формат: 11 55000",
                    )
                    RsEventShadeNotification.refreshFromServerAsync(context)
                    return@execute
                }

                val appContext = context.applicationContext
                // An unreachable hub counts as a failed call, as does its answer with an error.
                val profileResult = runCatching { ApiClient.loadSelfAppPlayerProfileNow(appContext) }
                    .getOrDefault(ApiResult())
                val profile = profileResult.data
                if (profile == null) {
                    RsEventShadeNotification.recordManualResult(
                        context,
                        profileResult.errorMessage ?: "не удалось загрузить текущий профиль",
                    )
                    RsEventShadeNotification.refreshFromServerAsync(context)
                    return@execute
                }

                // For example, a total of 100000 and the reply 11 55000 send 155000, one more
                // battle, the delta 55000 and the tag КЗ-11.
                val updatedTotal = profile.totalScore + parsed.scoreDelta
                val updatedBattlesPlayed = profile.battlesPlayed + 1
                val saveResult = runCatching {
                    ApiClient.importManualScoreNow(
                        appContext,
                        updatedTotal,
                        updatedBattlesPlayed,
                        parsed.scoreDelta,
                        "КЗ-${parsed.redStarLevel}",
                    )
                }.getOrDefault(ApiResult())
                // Only a non-null data field counts as saved, and the server's error text is
                // preferred over the fallback.
                if (saveResult.data != null) {
                    RsEventShadeNotification.recordManualResult(
                        context,
                        buildManualResultLabel(parsed),
                    )
                } else {
                    RsEventShadeNotification.recordManualResult(
                        context,
                        saveResult.errorMessage ?: "не удалось сохранить результат",
                    )
                }
                RsEventShadeNotification.refreshFromServerAsync(context)
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Exactly two tokens are required, so 11 55 000 is rejected. The score drops every non-digit,
     * so 55,000 becomes 55000. A score with no digits, or one too large for Int, gives null, and
     * the level must be 1 to 12.
     */
    private fun parseQuickEntry(rawValue: String): QuickEntry? {
        val parts = rawValue.trim()
            .split(whitespaceRegex)
            .filter { it.isNotBlank() }
        if (parts.size != 2) {
            return null
        }
        val redStarLevel = parts[0].toIntOrNull()
        val scoreDelta = parts[1].replace(nonDigitRegex, "").toIntOrNull()
        if (redStarLevel == null || redStarLevel !in 1..12 || scoreDelta == null || scoreDelta < 0) {
            return null
        }
        return QuickEntry(redStarLevel, scoreDelta)
    }

    private fun buildManualResultLabel(entry: QuickEntry): String {
        // Groups digits with the ru-RU separator, so 55000 is shown as 55 000 with that locale's
        // grouping character.
        val formatter = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
        return "КЗ-${entry.redStarLevel} / +${formatter.format(entry.scoreDelta)}"
    }

    private data class QuickEntry(
        val redStarLevel: Int,
        val scoreDelta: Int,
    )
}
