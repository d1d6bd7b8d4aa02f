/*
 * Robolectric tests drive the access tab through the system permission flows and the
 * secure-channel toggle, checking both the screen's status texts and what a local hub server
 * receives. Before each test, setup points the app at a fresh hub and signs in a seeded pilot. It
 * also turns notifications off and makes VpnService.prepare return a consent intent, so every
 * permission starts out missing. System dialogs never appear. Each test reads the request or
 * intent the activity issued, sets the shadows to the granted outcome, and then feeds the result
 * back. Heartbeats and the tunnel change on other threads, so the tests check them through
 * TestHost.waitFor, which idles the main looper while polling.
 */
package com.fenriza.notify

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import com.fenriza.notify.Screen.click
import com.fenriza.notify.Screen.text
import com.fenriza.notify.vpn.WireGuardController
import com.wireguard.android.backend.Tunnel
import hubstub.HubSeed
import hubstub.HubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import wireguardstub.ShadowGoBackend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoBackend::class])
class SystemScreenTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own hub, which
     * tearDown stops.
     */
    private val hub = HubServer.start()
    /**
     * While prepare returns this intent, the app must ask for VPN consent. The tests compare only
     * its action with the intent the activity started.
     */
    private val vpnConsent = Intent("com.android.vpndialogs.ConfirmDialog")

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.signIn(hub, HubSeed.ORION_ID)
        // A fresh device: nothing granted yet.
        shadowOf(TestHost.context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ShadowVpnService.setPrepareResult(vpnConsent)
    }

    @After fun tearDown() {
        // WireGuardController is called without an instance, so its state can outlive one test.
        // Bringing the tunnel down here keeps a tunnel started in one test from carrying into the
        // next.
        WireGuardController.bringDown(TestHost.context)
        hub.stop()
    }

    /**
     * The lock on hub.state guards against the hub's threads appending heartbeats at the same
     * time. The result is the newest heartbeat's body, or null before the first one arrives.
     */
    private fun lastHeartbeat() = synchronized(hub.state) { hub.state.heartbeats.lastOrNull()?.body }

    @Test fun permissionButtonsAskTheSystemAndTheChangedStatusIsReported() {
        val activity = Screen.launch()
        activity.click(R.id.accessTabButton)
        assertEquals(activity.getString(R.string.status_permission_required), activity.text(R.id.notificationsStatusValue))
        assertEquals(activity.getString(R.string.background_mode_hint), activity.text(R.id.backgroundModeStatusValue))
        assertEquals(activity.getString(R.string.vpn_permission_hint), activity.text(R.id.vpnPermissionStatusValue))
        // Seeing false reported first shows that the later true comes from the grant below and not
        // from the starting state.
        TestHost.waitFor("the first status report") { lastHeartbeat()?.getBoolean("notificationsGranted") == false }

        activity.click(R.id.statusChecklistNotificationsFixButton)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Both the runtime permission and the manager's enabled flag change before the callback,
        // as a real grant would change both.
        TestHost.grantNotifications()
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(activity.getString(R.string.notifications_allowed), activity.text(R.id.notificationsStatusValue))

        activity.click(R.id.backgroundModeButton)
        val exemption = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.action)
        // The exemption must be in place before the result arrives, since the status is refreshed
        // on receiving it.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        shadowOf(activity).receiveResult(exemption, Activity.RESULT_OK, null)
        assertEquals(activity.getString(R.string.background_mode_enabled), activity.text(R.id.backgroundModeStatusValue))

        activity.click(R.id.vpnPermissionButton)
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(vpnConsent.action, consent.action)
        // A null from prepare means consent is already given, so it is set before the result is
        // delivered.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals(activity.getString(R.string.vpn_permission_ready), activity.text(R.id.vpnPermissionStatusValue))

        TestHost.waitFor("the granted status at the hub") {
            lastHeartbeat()?.let {
                it.getBoolean("notificationsGranted") && it.getBoolean("backgroundModeExempt") && it.getBoolean("vpnPermissionGranted")
            } == true
        }
        assertEquals("foreground_sync", lastHeartbeat()!!.getString("syncSource"))
    }

    @Test fun secureChannelAsksPermissionFetchesTheProfileStartsAndStopsTheTunnel() {
        val activity = Screen.launch()
        activity.click(R.id.accessTabButton)
        assertEquals(activity.getString(R.string.vpn_profile_missing), activity.text(R.id.vpnProfileStatusValue))

        activity.click(R.id.vpnToggleButton)
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(vpnConsent.action, consent.action)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        // The profile fetch and tunnel start finish on other threads, hence the wait.
        TestHost.waitFor("the tunnel up") { WireGuardController.isActive() }

        val profile = hub.state.pilots.getValue(HubSeed.ORION_ID).vpnProfile
        assertEquals(profile.configText, activity.prefs.vpnConfigText)
        assertEquals(profile.profileId, activity.prefs.vpnProfileId)
        // Exactly one state change so far: the tunnel coming up.
        val up = ShadowGoBackend.changes.single()
        assertEquals(profile.tunnelName, up.tunnelName)
        assertEquals(Tunnel.State.UP, up.state)
        // The address and endpoint parsed from the stored config text must match the profile the
        // hub assigned.
        assertEquals(profile.addressCidr, up.config!!.`interface`.addresses.single().toString())
        assertEquals(profile.serverEndpoint, up.config.peers.single().endpoint.get().toString())
        assertEquals(activity.getString(R.string.vpn_started_notice), activity.text(R.id.noticeView))
        assertEquals(activity.getString(R.string.vpn_profile_ready), activity.text(R.id.vpnProfileStatusValue))
        assertEquals(activity.getString(R.string.stop_secure_channel), activity.text(R.id.vpnToggleButton))

        activity.click(R.id.vpnToggleButton)
        // This is checked right after the click without waitFor, so stopping must be recorded
        // before the click returns.
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.changes.last().state)
        assertFalse(WireGuardController.isActive())
        assertEquals(activity.getString(R.string.vpn_stopped_notice), activity.text(R.id.noticeView))
        assertEquals(activity.getString(R.string.start_secure_channel), activity.text(R.id.vpnToggleButton))
    }
}
