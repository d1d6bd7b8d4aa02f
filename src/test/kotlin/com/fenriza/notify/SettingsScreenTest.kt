/*
 * Tests the access panel's settings against a hub stub, with ORION_ID signed in. It covers
 * identity and checklist lines, editing personal data in dialogs, and the hub refusing a value. It
 * also covers uploading and deleting an avatar through the popup menu and a content Uri, and the
 * developer tools. Native graphics mode gives decoded bitmaps real pixels to sample. Each test
 * first opens the access tab and waits for the cabinet's email, because profile data loads
 * asynchronously.
 */
package com.fenriza.notify

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import com.fenriza.notify.Screen.click
import com.fenriza.notify.Screen.text
import hubstub.HubSeed
import hubstub.HubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    private val hub = HubServer.start()
    /**
     * A getter, so each read fetches ORION_ID's current pilot record from the hub state.
     */
    private val orion get() = hub.state.pilots.getValue(HubSeed.ORION_ID)

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.signIn(hub, HubSeed.ORION_ID)
    }

    @After fun tearDown() = hub.stop()

    /**
     * The email value is used as the signal that the viewer's profile has loaded, before any test
     * reads or edits rows.
     */
    private fun openAccess(): MainActivity = Screen.launch().apply {
        click(R.id.accessTabButton)
        TestHost.waitFor("the viewer's cabinet") { text(R.id.personalEmailValue) == "orion@fenriza.example" }
    }

    @Test fun settingsShowTheIdentityEditPersonalDataAndTheChecklistLeadsToPermissions() {
        val activity = openAccess()
        assertEquals("Орион", activity.text(R.id.settingsNicknameValue))
        assertEquals("Уровень допуска: офицер", activity.text(R.id.settingsAccessLevelValue))
        assertEquals("orion_fenriza", activity.text(R.id.personalTelegramValue))
        assertEquals("3. [ ] Указан номер телефона", activity.text(R.id.statusChecklistPhone))
        assertEquals("4. [OK] Привязан Telegram", activity.text(R.id.statusChecklistTelegram))

        activity.click(R.id.personalPhoneRow)
        // The phone row opens a dialog whose view is an EditText. The !! fails the test if no
        // dialog opened.
        val dialog = Screen.openDialog()!!
        (Screen.dialogView(dialog) as EditText).setText("+7 900 123-45-67")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving goes through the hub, so the test waits for the row to show the new value. Only
        // then does it check the hub record and the checklist line, which turns from [ ] to [OK].
        TestHost.waitFor("the saved phone") { activity.text(R.id.personalPhoneValue) == "+7 900 123-45-67" }
        assertEquals("+7 900 123-45-67", synchronized(hub.state) { orion.phone })
        assertEquals("3. [OK] Указан номер телефона", activity.text(R.id.statusChecklistPhone))

        // The background fix button must start the battery-optimisation exemption request for this
        // app's own package.
        activity.click(R.id.statusChecklistBackgroundFixButton)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:com.fenriza.notify", started.dataString)
    }

    /**
     * A value the hub rejects shows the hub's message in errorView. Both the displayed row and the
     * hub's record keep the old email.
     */
    @Test fun aValueTheHubRefusesShowsItsMessageAndKeepsTheStoredOne() {
        val activity = openAccess()
        activity.click(R.id.personalEmailRow)
        val dialog = Screen.openDialog()!!
        (Screen.dialogView(dialog) as EditText).setText("orion at fenriza")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("the refusal") { activity.text(R.id.errorView) == "Похоже, это не email." }
        assertEquals("orion@fenriza.example", activity.text(R.id.personalEmailValue))
        assertEquals("orion@fenriza.example", synchronized(hub.state) { orion.email })
    }

    /**
     * Opens the avatar popup and returns its item titles in menu order. The items depend on
     * whether an avatar is set.
     */
    private fun avatarMenu(activity: MainActivity): List<String> {
        activity.click(R.id.avatarCard)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    /**
     * Calls the latest popup's click listener with the item whose title matches. first() throws if
     * no item has that title.
     */
    private fun pickMenuItem(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** A photo as a camera saves it: a solid JPEG, whose colours come back within a few levels. */
    private fun solidJpeg(rgb: Int): ByteArray {
        // The image is 16 by 16 pixels of one colour, so JPEG compression keeps it close to the
        // original.
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * Sums the absolute channel differences and accepts up to 12. For example, (0xE3, 0x4A, 0x4C)
     * against (0xE5, 0x48, 0x4D) differs by 2 + 2 + 1 = 5 and passes.
     */
    private fun near(color: Int, red: Int, green: Int, blue: Int) =
        abs(Color.red(color) - red) + abs(Color.green(color) - green) + abs(Color.blue(color) - blue) <= 12

    /** The preview's centre pixel, after a frame has passed (image loads wait for the view's layout). */
    private fun previewCentre(activity: MainActivity): Int? {
        // Advances the main looper clock by 20 ms so that posted layout and image work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The result is null while the preview holds no bitmap, for example before the image has
        // arrived.
        val bitmap = (activity.findViewById<ImageView>(R.id.avatarPreviewView).drawable as? BitmapDrawable)?.bitmap
        return bitmap?.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    /**
     * Without an avatar the menu offers only upload. After an upload it offers upload and delete.
     */
    @Test fun avatarMenuUploadsThePickedImageAndDeletesIt() {
        val activity = openAccess()
        assertEquals(listOf("Загрузить"), avatarMenu(activity))
        pickMenuItem("Загрузить")
        // Choosing upload must start a content-picking activity for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        // The device's picker hands back a content Uri of the chosen image.
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42")
        // Registers the JPEG bytes as what the content resolver returns for the picked Uri, so the
        // app reads the image from there.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(solidJpeg(0xE5484D)))
        // receiveResult returns the Uri to the activity as the picker's answer.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Polls until the centre pixel is near the uploaded colour. That shows the upload finished
        // and the image was loaded back into the preview.
        TestHost.waitFor("the uploaded JPEG in the preview") { previewCentre(activity)?.let { near(it, 0xE5, 0x48, 0x4D) } == true }
        val imageId = synchronized(hub.state) { orion.avatarImageId }!!
        // The viewer's avatar url must point at the hub's uploads path for the stored image id.
        assertEquals("${hub.baseUrl}/uploads/$imageId", activity.bootstrap?.viewerAvatarUrl)

        assertEquals(listOf("Загрузить", "Удалить"), avatarMenu(activity))
        pickMenuItem("Удалить")
        TestHost.waitFor("the placeholder back") { activity.bootstrap?.viewerAvatarUrl == null }
        // The placeholder colour is compared exactly, with no tolerance.
        TestHost.waitFor("the placeholder in the preview") { previewCentre(activity) == Color.rgb(0x4A, 0x55, 0x78) }
        // Deleting must clear the pilot's image id and also remove the stored upload.
        synchronized(hub.state) {
            assertNull(orion.avatarImageId)
            assertNull(hub.state.uploads[imageId])
        }
    }

    /**
     * Toggling the developer tools shows the panel, flips the button label and shows the current
     * hub address.
     */
    @Test fun developerToolsSaveTheAddressAndParticipantRegisterAgainAndSimulateAPush() {
        TestHost.grantNotifications()
        val activity = openAccess()
        activity.click(R.id.developerToggleButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.developerToolsPanel).visibility)
        assertEquals(activity.getString(R.string.hide_developer_tools), activity.text(R.id.developerToggleButton))
        assertEquals(hub.baseUrl, activity.text(R.id.apiBaseUrlField))

        // The address is typed with /v1/ appended, and the assertion below expects it stored
        // without that suffix.
        activity.findViewById<EditText>(R.id.apiBaseUrlField).setText("${hub.baseUrl}/v1/")
        activity.findViewById<EditText>(R.id.participantField).apply {
            setText(HubSeed.VEGA_ID)
            // IME_ACTION_DONE on the participant field commits both fields. The saved values are
            // checked right after, without waiting.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertEquals(hub.baseUrl, activity.prefs.apiBaseUrl)
        assertEquals(HubSeed.VEGA_ID, activity.prefs.participantId)
        // Changing the participant must send a new register heartbeat carrying VEGA_ID. optString
        // gives an empty string instead of throwing when a heartbeat lacks that field.
        TestHost.waitFor("the device registered again") {
            synchronized(hub.state) {
                hub.state.heartbeats.any { it.body.getString("syncSource") == "register" && it.body.optString("participantId") == HubSeed.VEGA_ID }
            }
        }

        activity.click(R.id.simulatePushButton)
        // The notification is picked by its channel, so notifications on other channels don't
        // break single().
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "hq_alerts" }
        assertEquals("Оружейный артефакт появился", shadowOf(posted).contentTitle)
        assertEquals(activity.getString(R.string.sample_push_sent), activity.text(R.id.noticeView))
        // A second toggle hides the panel again.
        activity.click(R.id.developerToggleButton)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.developerToolsPanel).visibility)
    }
}
