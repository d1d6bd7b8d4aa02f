/*
 * Exercises push handling under Robolectric against a hub stub. An incoming message posts a
 * notification with its actions, and a new token is stored and reported through heartbeats. The
 * acknowledge and snooze actions are broadcast to PushActionReceiver, which cancels the
 * notification, and each action is recorded at the hub. Posted notifications and scheduled alarms
 * are read back through shadows of the system services. setUp has to run before a test touches the
 * service, because it points the app at the hub, grants notifications and initialises WorkManager.
 */
package com.fenriza.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.push.NebulaMessagingService
import com.fenriza.notify.push.PushActionReceiver
import com.fenriza.notify.push.PushContract
import com.fenriza.notify.push.PushPayload
import com.fenriza.notify.push.ReminderReceiver
import com.google.firebase.messaging.RemoteMessage
import hubstub.HubSeed
import hubstub.HubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own hub, and
     * tearDown stops it.
     */
    private val hub = HubServer.start()
    /**
     * This is a getter, so each access reads TestHost.context as it stands at that moment.
     */
    private val context get() = TestHost.context
    /**
     * This shadow of the notification manager is re-read on each access. Its allNotifications
     * holds what is posted right now.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * The action tests share this fixed payload. The snooze test expects its reminder title to be
     * built from this payload's title.
     */
    private val payload = PushPayload("n-1", "order", "Сбор КЗ-11", "Все в Сбор к 21:00", "", "", HubSeed.VEGA_ID)

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.grantNotifications()
        TestHost.initWorkManager()
    }

    @After fun tearDown() = hub.stop()

    /**
     * Each call builds and creates a separate service instance, so the two messages in a test
     * reach different instances.
     */
    private fun messagingService() = Robolectric.buildService(NebulaMessagingService::class.java).create().get()

    /**
     * The first message carries an id, a title and a body, while the second carries only a type.
     * single() below needs exactly one posted notification, which shows that the text-less message
     * posted nothing.
     */
    @Test fun pushPostsNotificationWithItsActionsAndOneWithoutTextPostsNone() {
        val data = Bundle().apply {
            putString("notification_id", "n-1")
            putString("title", "Сбор КЗ-11")
            putString("body", "Все в Сбор к 21:00")
        }
        messagingService().onMessageReceived(RemoteMessage(data))
        messagingService().onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "order") }))

        val posted = notifications.allNotifications.single()
        assertEquals("Сбор КЗ-11", shadowOf(posted).contentTitle)
        // The action titles are compared as an ordered list, so the order of the buttons matters.
        assertEquals(listOf("Штаб", "Отложить", "Принято"), posted.actions.map { it.title.toString() })
    }

    @Test fun newTokenIsStoredRegisteredAndSynced() {
        messagingService().onNewToken("token-42")

        assertEquals("token-42", NebulaPreferences(context).pushToken)
        // Registration reaches the hub asynchronously, so the test polls the hub's heartbeat
        // sources until one named register appears.
        TestHost.waitFor("the register heartbeat") { "register" in TestHost.heartbeatSources(hub) }
        // The heartbeat list is read while holding the hub state's monitor, the same lock every
        // other hub-state read in these tests uses.
        val register = synchronized(hub.state) { hub.state.heartbeats.first { it.body.getString("syncSource") == "register" } }
        assertEquals("token-42", register.body.getString("pushToken"))
        // This forces the sync work to run now. A second heartbeat, with source push_token, is
        // then expected to follow.
        TestHost.runImmediateSync()
        TestHost.waitFor("the push_token heartbeat") { "push_token" in TestHost.heartbeatSources(hub) }
    }

    /**
     * Shows the payload's notification, then broadcasts the action with the payload's extras
     * filled in by fillIntent. It waits only until the hub has recorded some action, so callers
     * use single() to check that exactly one arrived.
     */
    private fun sendAction(action: String) {
        com.fenriza.notify.push.NotificationFactory.showInteractiveNotification(context, payload)
        context.sendBroadcast(payload.fillIntent(Intent(context, PushActionReceiver::class.java).setAction(action)))
        TestHost.waitFor("the $action action at the hub") { synchronized(hub.state) { hub.state.actions.isNotEmpty() } }
    }

    @Test fun acknowledgeCancelsRecordsAndReports() {
        sendAction(PushContract.ACTION_ACKNOWLEDGE)

        // The action must remove the notification that sendAction showed.
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("Подтверждено: Сбор КЗ-11", NebulaPreferences(context).lastAction)
        assertEquals("acknowledge", hub.state.actions.single().action)
    }

    @Test fun snoozeSetsTheReminderThatShowsTheNotificationAgain() {
        sendAction(PushContract.ACTION_SNOOZE)

        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("snooze_30m", hub.state.actions.single().action)
        // nextScheduledAlarm is null when the snooze scheduled nothing, and the !! then fails the
        // test.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val ahead = alarm.triggerAtTime - System.currentTimeMillis()
        // The 29 to 30 minute window allows for time passing between scheduling and this check.
        // For example, an alarm set for 30 minutes and read 200 ms later is 29 min 59.8 s ahead,
        // which passes.
        assertTrue("$ahead ms", ahead in TimeUnit.MINUTES.toMillis(29)..TimeUnit.MINUTES.toMillis(30))

        // Hands the alarm's saved intent straight to a new ReminderReceiver instead of waiting for
        // the alarm to fire. The notification must then be shown again with a reminder title.
        ReminderReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        assertEquals("Напоминание: Сбор КЗ-11", shadowOf(notifications.allNotifications.single()).contentTitle)
    }
}
