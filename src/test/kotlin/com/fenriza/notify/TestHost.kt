package com.fenriza.notify

import android.Manifest
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.fenriza.notify.data.NebulaPreferences
import hubstub.HubServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's part in tests: what Android does around the app's own code. Robolectric creates a
 * plain Application (robolectric.properties); WorkManager is initialized as the manifest's
 * start-up provider would, then NebulaApp is attached and created.
 */
internal object TestHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun pointAt(hub: HubServer) {
        NebulaPreferences(context).apiBaseUrl = hub.baseUrl
    }

    /**
     * Signs [participantId] in as a finished sign-in would leave it: a hub session and its token
     * stored, and (unless [introsSeen] is false) both onboarding intros already seen.
     */
    fun signIn(hub: HubServer, participantId: String, introsSeen: Boolean = true) {
        val prefs = NebulaPreferences(context)
        prefs.sessionToken = hub.state.startSession(participantId, prefs.installationId).token
        prefs.participantId = participantId
        prefs.connectOnboardingShown = introsSeen
        prefs.permissionsOnboardingShown = introsSeen
    }

    fun grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Heartbeat sources the hub has received, oldest first. */
    fun heartbeatSources(hub: HubServer): List<String> =
        synchronized(hub.state) { hub.state.heartbeats.map { it.body.getString("syncSource") } }

    fun initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /** Meets the network constraint of the enqueued immediate device sync, as a connected device would. */
    fun runImmediateSync() {
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("nebula-device-status-immediate").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
    }

    fun startApp(): NebulaApp {
        initWorkManager()
        val app = NebulaApp()
        ReflectionHelpers.callInstanceMethod<Any>(app, "attach", ClassParameter.from(Context::class.java, context))
        app.onCreate()
        return app
    }

    /** Runs the main looper until [condition] holds: the app's API calls answer on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }
}
