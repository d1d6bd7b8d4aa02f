/*
 * Tests the RS event shade notification and its quick-entry reply against a hub stub, signed in as
 * ORION_ID. Syncing an overview posts the shade text. A RemoteInput reply broadcast to
 * RsEventShadeReceiver can import a score, record a format hint, or record a failure when the hub
 * is down. The outcome is read from the lastRsManualResultText preference and from the shade's big
 * text. Both are polled, because the receiver finishes its work asynchronously.
 */
package com.fenriza.notify

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.push.RsEventShadeNotification
import com.fenriza.notify.push.RsEventShadeReceiver
import hubstub.HubSeed
import hubstub.HubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RsEventShadeTest {
    private val hub = HubServer.start()
    private val context get() = TestHost.context
    /**
     * A new preferences object is made on each access, so every read sees the values stored at
     * that moment.
     */
    private val prefs get() = NebulaPreferences(context)

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.grantNotifications()
        TestHost.signIn(hub, HubSeed.ORION_ID)
    }

    @After fun tearDown() = hub.stop()

    /**
     * Returns the big text of the posted notification with id 41117, or an empty string when none
     * is posted. This lets the polling conditions compare text without null checks.
     */
    private fun shadeText(): String {
        val shade = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(41117)
        return shade?.let { shadowOf(it).bigText.toString() }.orEmpty()
    }

    @Test fun syncShowsTimerAndQueueLineOfTheOverview() {
        // The overview is loaded from the hub synchronously and its data is handed to sync. The
        // shade text must then begin with the timer heading followed by the empty-queue line.
        RsEventShadeNotification.sync(context, ApiClient.loadRedStarQueueOverviewNow(context).data)

        assertTrue(shadeText(), shadeText().startsWith("До конца события\nСбор пуст"))
    }

    /**
     * Builds the intent a notification reply would send. The text is attached as a RemoteInput
     * result under the receiver's extra key, so the receiver reads it as typed input.
     */
    private fun reply(text: String) {
        val intent = Intent(context, RsEventShadeReceiver::class.java).setAction(RsEventShadeReceiver.ACTION_RS_QUICK_ENTRY)
        val input = RemoteInput.Builder(RsEventShadeReceiver.EXTRA_RS_QUICK_ENTRY_TEXT).build()
        RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply {
            putCharSequence(RsEventShadeReceiver.EXTRA_RS_QUICK_ENTRY_TEXT, text)
        })
        context.sendBroadcast(intent)
    }

    @Test fun quickEntryImportsTheNewTotalsAndRecordsTheResult() {
        // The score and battle count are taken before the reply, so the import can be checked as a
        // difference.
        val before = hub.state.pilots.getValue(HubSeed.ORION_ID).let { it.totalScore to it.battlesPlayed }
        reply("11 55000")

        TestHost.waitFor("the manual result") { prefs.lastRsManualResultText.isNotBlank() }
        // The stored text may group digits with U+00A0. Swapping it for a plain space lets the
        // check compare against an ordinary string.
        assertEquals("КЗ-11 / +55 000", prefs.lastRsManualResultText.replace('\u00a0', ' '))
        val pilot = hub.state.pilots.getValue(HubSeed.ORION_ID)
        // One reply must add exactly 55000 points and one battle. Starting from (s, b), the pilot
        // must hold (s + 55000, b + 1).
        assertEquals(before.first + 55000 to before.second + 1, pilot.totalScore to pilot.battlesPlayed)
        TestHost.waitFor("the shade with the entry") { "Ввод: КЗ-11" in shadeText() }
    }

    @Test fun quickEntryInAnotherFormatRecordsTheHint() {
        reply("abc")

        TestHost.waitFor("the manual result") { prefs.lastRsManualResultText.isNotBlank() }
        assertEquals("не понял ввод, формат: 11 55000", prefs.lastRsManualResultText)
        // After the unparsed reply, the hub must still hold exactly one score import for this
        // pilot.
        assertEquals(1, hub.state.scoreImports.count { it.participantId == HubSeed.ORION_ID })
    }

    @Test fun withTheHubStoppedTheShadeShowsNoDataAndTheReplyRecordsTheFailure() {
        // Stopping the hub before the reply makes the profile load fail. Both the recorded result
        // and the shade's second line then carry that failure, under the no-data heading.
        hub.stop()
        reply("8 12000")

        TestHost.waitFor("the failure recorded") { prefs.lastRsManualResultText.isNotBlank() }
        assertEquals("не удалось загрузить текущий профиль", prefs.lastRsManualResultText)
        TestHost.waitFor("the no-data shade") { shadeText() == "Нет данных RS EVENT\nВвод: не удалось загрузить текущий профиль" }
    }
}
