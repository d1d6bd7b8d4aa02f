package com.fenriza.notify

import android.app.NotificationManager
import androidx.work.WorkManager
import hubstub.HubSeed
import hubstub.HubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val hub = HubServer.start()
    private val notifications get() = TestHost.context.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.grantNotifications()
    }

    @After fun tearDown() = hub.stop()

    @Test fun startWithoutSessionCreatesChannelsSchedulesSyncAndShowsNoRsEvent() {
        TestHost.startApp()

        assertNotNull(notifications.getNotificationChannel("hq_alerts"))
        assertNotNull(notifications.getNotificationChannel("rs_event_status"))
        assertNull(shadowOf(notifications).getNotification(41117))
        val periodic = WorkManager.getInstance(TestHost.context)
            .getWorkInfosForUniqueWork("nebula-device-status-periodic").get()
        assertEquals(1, periodic.size)
        TestHost.runImmediateSync()
        TestHost.waitFor("the app_boot heartbeat") { "app_boot" in TestHost.heartbeatSources(hub) }
    }

    @Test fun startWithSessionPostsRsEventFromTheHub() {
        TestHost.signIn(hub, HubSeed.ORION_ID)
        TestHost.startApp()

        TestHost.waitFor("the RS EVENT notification") { shadowOf(notifications).getNotification(41117) != null }
        val text = shadowOf(shadowOf(notifications).getNotification(41117)).bigText.toString()
        assertTrue(text, text.startsWith("До конца события\nСбор пуст"))
    }
}
