/*
 * Tests MainActivity's sign-in gate and main screen against a hub stub. It covers the navigation
 * rail and panels, key entry with one-time consent, QR scanning, access codes approved at the hub,
 * and deep links. It also covers silent re-sign-in after a lost session, logout, and intros shown
 * once. Dialog answers and access-code polling run on the main looper, so the helpers idle or
 * advance it explicitly. Hub calls are asynchronous and awaited with TestHost.waitFor, and hub
 * state is read under its lock.
 */
package com.fenriza.notify

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fenriza.notify.data.NebulaPreferences
import hubstub.HubSeed
import hubstub.HubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val hub = HubServer.start()
    private val prefs get() = NebulaPreferences(TestHost.context)

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.grantNotifications()
        TestHost.initWorkManager()
    }

    @After fun tearDown() = hub.stop()

    /**
     * An optional intent launches the activity as if opened by it. The controller is returned so
     * tests can pause, resume or deliver new intents.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Builds an ACTION_VIEW intent for the open link, appending each pair as a query parameter.
     * For example, link("accessKey" to k) gives .../open?accessKey=k.
     */
    private fun link(vararg params: Pair<String, String>): Intent {
        val uri = Uri.parse("https://notify-hub.example/open").buildUpon()
        params.forEach { (name, value) -> uri.appendQueryParameter(name, value) }
        return Intent(Intent.ACTION_VIEW, uri.build())
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    /**
     * The gate counts as shown only while its overlay is VISIBLE.
     */
    private fun MainActivity.gateShown() = view(R.id.authGateOverlay).visibility == View.VISIBLE

    /** What the user sees once a frame has passed: the view [id] on screen and outside the gate's overlay. */
    private fun MainActivity.readableBesideGate(id: Int): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val shown = Rect()
        val gate = Rect()
        // True only when both views are on screen and their visible rectangles don't intersect.
        return view(id).getGlobalVisibleRect(shown) && view(R.id.authGateOverlay).getGlobalVisibleRect(gate) &&
            !Rect.intersects(shown, gate)
    }
    /**
     * Returns the latest dialog whether or not it is still showing. Tests compare identity to tell
     * a new dialog from an old one.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Dialog buttons answer through the main looper. */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The consent's positive button starts disabled and enables only after its checkbox, the
     * dialog's view, is checked.
     */
    private fun acceptConsent() {
        val consent = dialog()
        assertEquals("Согласие с условиями", shadowOf(consent).title)
        assertFalse(consent.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        (shadowOf(consent).view as CheckBox).performClick()
        consent.click(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Advances the main looper clock by 3 seconds so a scheduled access-code poll comes due.
     */
    private fun advancePoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @Test fun railSwitchesPanelsAndStatusAndButtonsFollowTheScreensState() {
        TestHost.signIn(hub, HubSeed.VEGA_ID)
        val controller = launch()
        val activity = controller.get()
        // The status reaches its ready text only after the asynchronous load completes.
        TestHost.waitFor("the status after loading") { activity.text(R.id.statusValue) == "Готово: чат на связи" }
        assertFalse(activity.gateShown())

        val panels = listOf(R.id.overviewPanel, R.id.chatPanel, R.id.directoryPanel, R.id.accessPanel)
        // single() fails if no panel or several are visible, so each switch proves that exactly
        // one panel shows.
        fun shown() = panels.single { activity.view(it).visibility == View.VISIBLE }
        activity.view(R.id.directoryTabButton).performClick()
        assertEquals(R.id.directoryPanel, shown())
        assertTrue(activity.view(R.id.directoryTabButton).isSelected)
        activity.view(R.id.generalTabButton).performClick()
        assertEquals(R.id.chatPanel, shown())
        assertFalse(activity.view(R.id.directoryTabButton).isSelected)
        // Tapping the status card leads to the overview panel.
        activity.view(R.id.statusCard).performClick()
        assertEquals(R.id.overviewPanel, shown())
        activity.view(R.id.accessTabButton).performClick()
        assertEquals(R.id.accessPanel, shown())

        // Collapsing the rail sets its host's width to 0 and slides the rail left by its full
        // width. Expanding restores the width.
        val railWidth = activity.resources.getDimensionPixelSize(R.dimen.rail_width)
        activity.view(R.id.railToggleButton).performClick()
        assertEquals(0, activity.view(R.id.navigationRailHost).layoutParams.width)
        assertEquals(-railWidth.toFloat(), activity.view(R.id.navigationRail).translationX)
        activity.view(R.id.railToggleButton).performClick()
        assertEquals(railWidth, activity.view(R.id.navigationRailHost).layoutParams.width)

        // The activate button needs both a key and an API address. Typing a key enables it, and
        // clearing the address disables it along with the request-code button.
        val activate = activity.view(R.id.activateAccessKeyButton)
        assertFalse(activate.isEnabled)
        activity.findViewById<EditText>(R.id.accessKeyField).setText(HubSeed.LYRA_KEY)
        assertTrue(activate.isEnabled)
        assertTrue(activity.view(R.id.requestAccessCodeButton).isEnabled)
        activity.findViewById<EditText>(R.id.apiBaseUrlField).setText("")
        assertFalse(activate.isEnabled)
        assertFalse(activity.view(R.id.requestAccessCodeButton).isEnabled)

        // With notifications turned off, a pause and resume makes the activity check again, and
        // the status switches to the permission message.
        shadowOf(TestHost.context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        controller.pause().resume()
        TestHost.waitFor("the permission status") { activity.text(R.id.statusValue) == "Нужно разрешение на уведомления" }
    }

    @Test fun typedKeyNeedsConsentOnceAndSignsInWhileBlankAndUnknownKeysDoNot() {
        val activity = launch().get()
        // The connect intro appears on first launch and is dismissed with its negative button.
        TestHost.waitFor("the connect intro") { ShadowAlertDialog.getLatestAlertDialog() != null }
        dialog().click(AlertDialog.BUTTON_NEGATIVE)
        val field = activity.findViewById<EditText>(R.id.authGateCodeField)
        val activate = activity.view(R.id.authGateCodeActivateButton)
        assertEquals(View.VISIBLE, field.visibility)
        // A key of only spaces leaves the activate button disabled.
        field.setText("   ")
        assertFalse(activate.isEnabled)

        // A key with a colon reads as an opaque URI, which holds no query to take a key from.
        field.setText("key:nobody")
        // Consent is asked before the first activation, and the current legal version is stored
        // once it is accepted. The second activation below therefore shows no new consent.
        activate.performClick()
        acceptConsent()
        TestHost.waitFor("the refusal") { activity.view(R.id.errorView).visibility == View.VISIBLE }
        assertEquals("Ключ доступа не найден.", activity.text(R.id.errorView))
        assertTrue(activity.gateShown())
        // The error must be readable outside the gate overlay while the gate stays up.
        assertTrue(activity.readableBesideGate(R.id.errorView))
        assertEquals(MainActivity.CURRENT_LEGAL_VERSION, prefs.acceptedLegalVersion)

        val consent = dialog()
        // A full link works as well, and the key is taken from its accessKey query parameter.
        field.setText("https://notify-hub.example/access?accessKey=${HubSeed.VEGA_KEY}")
        activate.performClick()
        TestHost.waitFor("the bootstrap") { activity.bootstrap != null }
        // Once signed in, the latest dialog is the permissions intro, and the earlier consent
        // dialog is closed.
        assertEquals("Сигналы штаба", shadowOf(dialog()).title)
        assertFalse(consent.isShowing)
        // The hub must hold a session for the stored token that belongs to VEGA_ID.
        assertEquals(HubSeed.VEGA_ID, synchronized(hub.state) { hub.state.findSession(prefs.sessionToken)?.participantId })
        assertEquals(HubSeed.VEGA_KEY, prefs.storedAccessKey)
        assertEquals(HubSeed.VEGA_ID, prefs.participantId)
        // Sign-in also stores a VPN config that starts with an [Interface] section, and a profile
        // id built from the participant id.
        assertTrue(prefs.vpnConfigText.startsWith("[Interface]"))
        assertEquals("vpn-${HubSeed.VEGA_ID}", prefs.vpnProfileId)
        assertFalse(activity.gateShown())
        assertEquals("Ключ активирован: доступ открыт.", activity.text(R.id.noticeView))
        assertEquals("Вега", activity.text(R.id.viewerValue))
    }

    @Test fun scannedQrRestartsTheScreenWithTheImportedKey() {
        // Pre-accepting the current legal version skips the consent dialog.
        prefs.acceptedLegalVersion = MainActivity.CURRENT_LEGAL_VERSION
        val controller = launch()
        val activity = controller.get()
        activity.view(R.id.authGateQrScanButton).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is started by its SCAN action, and its answer comes back in the SCAN_RESULT
        // extra.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        val result = Intent().putExtra("SCAN_RESULT", "https://notify-hub.example/access?qrToken=${HubSeed.LYRA_QR}")
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result)

        // The import recreates the activity. The test waits until the controller holds a new
        // instance that has a bootstrap.
        TestHost.waitFor("the restarted screen signed in") { controller.get() !== activity && controller.get().bootstrap != null }
        val restarted = controller.get()
        assertEquals(HubSeed.LYRA_ID, prefs.participantId)
        assertEquals(HubSeed.LYRA_KEY, prefs.storedAccessKey)
        // The pending imported key is cleared once used, and the hub marks the QR token as used.
        assertEquals("", prefs.pendingImportedAccessKey)
        assertEquals("Ключ из ссылки принят: доступ открыт.", restarted.text(R.id.noticeView))
        assertNotNull(synchronized(hub.state) { hub.state.qrTokens.getValue(HubSeed.LYRA_QR).usedAt })
    }

    @Test fun accessCodeOnTheGateExpiresOrSignsInOnceTheBotApprovesIt() {
        prefs.acceptedLegalVersion = MainActivity.CURRENT_LEGAL_VERSION
        prefs.connectOnboardingShown = true
        // A zero lifetime makes the first code already expired, so the next poll reports the
        // expiry.
        hub.state.accessCodeLifetime = Duration.ZERO
        val activity = launch().get()
        val request = activity.view(R.id.authGateRequestCodeButton)
        assertEquals(View.VISIBLE, request.visibility)
        request.performClick()
        TestHost.waitFor("the code") { prefs.pendingAccessCode.isNotBlank() }
        assertEquals(prefs.pendingAccessCode, activity.text(R.id.accessCodeValue))
        // Each advancePoll lets one poll come due. The first reveals the expiry, a later one shows
        // the pending state, and the last one picks up the approval.
        advancePoll()
        TestHost.waitFor("the expiry") { prefs.pendingAccessCode.isBlank() }
        assertEquals("Кода нет", activity.text(R.id.accessCodeValue))
        assertEquals("Срок действия кода истёк. Запроси новый.", activity.text(R.id.accessCodeMeta))

        // A five-minute lifetime keeps the second code valid through the following polls.
        hub.state.accessCodeLifetime = Duration.ofMinutes(5)
        request.performClick()
        TestHost.waitFor("a new code") { prefs.pendingAccessCode.isNotBlank() }
        val code = activity.text(R.id.accessCodeValue)
        assertTrue(activity.text(R.id.accessCodeMeta), activity.text(R.id.accessCodeMeta).contains("Действует до "))
        advancePoll()
        TestHost.waitFor("a pending poll") { activity.text(R.id.accessCodeMeta).startsWith("Ждём подтверждения") }
        // Approving the code at the hub as ORION_ID makes the next poll sign in.
        hub.state.approveAccessCode(code, HubSeed.ORION_ID)
        advancePoll()
        TestHost.waitFor("the bootstrap") { activity.bootstrap != null }
        assertEquals(HubSeed.ORION_ID, prefs.participantId)
        assertEquals("", prefs.pendingAccessChallengeId)
        assertFalse(activity.gateShown())
    }

    @Test fun deepLinksSetTheApiSignInWithTheKeyAndStoreASession() {
        // The address is blanked first, so the link's apiBaseUrl is what sets it.
        prefs.apiBaseUrl = ""
        val controller = launch(link("apiBaseUrl" to hub.baseUrl, "accessKey" to HubSeed.ORION_KEY))
        val activity = controller.get()
        assertEquals(hub.baseUrl, prefs.apiBaseUrl)
        assertEquals(hub.baseUrl, activity.text(R.id.apiBaseUrlField))
        acceptConsent()
        TestHost.waitFor("the bootstrap") { activity.bootstrap != null }
        assertEquals(HubSeed.ORION_KEY, prefs.storedAccessKey)
        assertEquals("Ключ из ссылки принят: доступ открыт.", activity.text(R.id.noticeView))

        // A session for VEGA_ID is created at the hub directly and delivered to the running
        // activity as a new intent. The screen must store it and switch to Vega's bootstrap.
        val session = hub.state.startSession(HubSeed.VEGA_ID, prefs.installationId).token
        controller.newIntent(link("sessionToken" to session))
        assertEquals(session, prefs.sessionToken)
        assertEquals("Сессия из ссылки сохранена.", activity.text(R.id.noticeView))
        TestHost.waitFor("Vega's bootstrap") { activity.bootstrap?.viewerParticipantId == HubSeed.VEGA_ID }
    }

    @Test fun lostSessionSignsInAgainSilentlyAndLogoutReturnsToTheGate() {
        // The hub doesn't know this token, but a valid key is stored. The app must sign in again
        // with the key, showing neither an error nor a notice.
        prefs.sessionToken = "session-the-hub-forgot"
        prefs.storedAccessKey = HubSeed.VEGA_KEY
        val activity = launch().get()
        TestHost.waitFor("the silent sign-in") { activity.bootstrap != null }
        val session = prefs.sessionToken
        assertEquals(HubSeed.VEGA_ID, synchronized(hub.state) { hub.state.findSession(session)?.participantId })
        assertEquals(View.GONE, activity.view(R.id.errorView).visibility)
        assertEquals(View.GONE, activity.view(R.id.noticeView).visibility)

        // Logout must end the session at the hub and blank the token, key, participant and VPN
        // config.
        activity.view(R.id.logoutButton).performClick()
        TestHost.waitFor("the gate") { activity.gateShown() }
        assertFalse(synchronized(hub.state) { session in hub.state.sessions })
        assertEquals(listOf("", "", "", ""), listOf(prefs.sessionToken, prefs.storedAccessKey, prefs.participantId, prefs.vpnConfigText))
        assertEquals("Сессии нет", activity.text(R.id.tokenValue))
    }

    @Test fun lostSessionWithAnExpiredStoredKeyDropsTheKeySilently() {
        prefs.sessionToken = "session-the-hub-forgot"
        // With an expired stored key, the silent sign-in fails. The key and token are cleared, the
        // gate shows, and still no error appears.
        prefs.storedAccessKey = HubSeed.EXPIRED_KEY
        val activity = launch().get()
        TestHost.waitFor("the key dropped") { prefs.storedAccessKey.isBlank() }
        assertTrue(activity.gateShown())
        assertEquals("", prefs.sessionToken)
        assertEquals(View.GONE, activity.view(R.id.errorView).visibility)
    }

    @Test fun connectAndPermissionsIntrosShowOnce() {
        val first = launch().get()
        TestHost.waitFor("the connect intro") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val intro = dialog()
        assertEquals("Подключение к штабу", shadowOf(intro).title)
        // The intro's message must end with the bot url on the hub, and its positive button opens
        // that url.
        val botUrl = "${hub.baseUrl}/telegram/fenriza_hub_bot"
        assertTrue(shadowOf(intro).message.toString().endsWith(botUrl))
        intro.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(botUrl, shadowOf(first).nextStartedActivity.dataString)
        // The latest dialog is still the same intro, so the second launch showed no new intro, and
        // the gate's code entry is on screen.
        val later = launch().get()
        assertSame(intro, dialog())
        assertTrue(later.view(R.id.authGateCodeField).isShown)
        assertTrue(later.view(R.id.authGateCodeActivateButton).isShown)

        // Signing in with introsSeen false, then marking only the connect intro as seen, leaves
        // the permissions intro to appear.
        TestHost.signIn(hub, HubSeed.LYRA_ID, introsSeen = false)
        prefs.connectOnboardingShown = true
        val signedIn = launch().get()
        val permissions = dialog()
        assertEquals("Сигналы штаба", shadowOf(permissions).title)
        // Declining permissions lands on the access panel. The launch after it shows no new
        // dialog, so the intro does not repeat.
        permissions.click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, signedIn.view(R.id.accessPanel).visibility)
        launch()
        assertSame(permissions, dialog())
    }
}
