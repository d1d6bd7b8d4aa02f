/*
 * Checks the directory tab and the player card against a HubServer signed in as Orion. The
 * directory's RecyclerView is laid out by hand, so the tests read the names and stats a user would
 * see in its rows. The player card is reached through Screen's dialog helpers. Each hub change is
 * made under the state's lock before the screen is asked to reload.
 */
package com.fenriza.notify

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenriza.notify.Screen.click
import com.fenriza.notify.Screen.text
import hubstub.ChatMessage
import hubstub.HubSeed
import hubstub.HubServer
import hubstub.postMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class DirectoryScreenTest {
    private val hub = HubServer.start()

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.signIn(hub, HubSeed.ORION_ID)
    }

    @After fun tearDown() = hub.stop()

    /**
     * Robolectric does not lay out the list on its own, so it is measured and laid out at a fixed
     * 1080 by 1920 px to create the row views; only rows that fit are returned.
     */
    private fun rows(activity: MainActivity): List<View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.directoryRecycler)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map(recycler::getChildAt)
    }

    private fun names(activity: MainActivity) = rows(activity).map { it.findViewById<TextView>(R.id.playerDirectoryName).text.toString() }

    @Test fun directoryListsTheAppPlayersAndSortsThemByNameLevelAndScore() {
        // Saves each pilot's last app visit so it can be restored after the empty-directory check.
        val seen = synchronized(hub.state) { hub.state.pilots.values.associateWith { it.lastAppSeenAt } }
        // With no pilot ever seen in the app, the directory has no one to list.
        synchronized(hub.state) { hub.state.pilots.values.forEach { it.lastAppSeenAt = null } }
        val activity = Screen.launch()
        activity.click(R.id.directoryTabButton)
        TestHost.waitFor("the empty directory") { activity.findViewById<View>(R.id.directoryEmptyView).visibility == View.VISIBLE }
        assertEquals("Сезон 14 • 0 игроков с входом в приложение", activity.text(R.id.directorySubtitleView))

        // The hub forgets the session: the directory's load meets it lost and runs again after the silent sign-in.
        activity.prefs.storedAccessKey = HubSeed.ORION_KEY
        synchronized(hub.state) {
            seen.forEach { (pilot, at) -> pilot.lastAppSeenAt = at }
            // Lyra's red star level of 12 is what puts her first in the RS sort.
            hub.state.pilots.getValue(HubSeed.LYRA_ID).redStarLevel = 12
            // With the sessions cleared, the next load fails as signed out; the stored key lets
            // the app sign in again and retry.
            hub.state.sessions.clear()
        }
        activity.click(R.id.directoryTabButton)
        TestHost.waitFor("three players") { names(activity).size == 3 }
        assertEquals("Сезон 14 • 3 игроков с входом в приложение", activity.text(R.id.directorySubtitleView))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.directoryEmptyView).visibility)
        assertEquals(listOf("Вега", "Лира", "Орион"), names(activity))
        // Row 1 is Lyra in name order, and her stats show the new level 12.
        assertEquals("КЗ-12 • #3 • 41200 очк. • 12 боёв", rows(activity)[1].findViewById<TextView>(R.id.playerDirectoryStats).text)
        activity.click(R.id.directorySortRsButton)
        assertEquals(listOf("Лира", "Орион", "Вега"), names(activity))
        activity.click(R.id.directorySortScoreButton)
        assertEquals(listOf("Орион", "Вега", "Лира"), names(activity))
    }

    /**
     * Polls the open dialog until it is Vega's card and its texts pass condition, and captures the
     * dialog inside the loop, so the card returned is the one that matched.
     */
    private fun waitForCard(what: String, condition: (List<String>) -> Boolean): AlertDialog {
        var card: AlertDialog? = null
        TestHost.waitFor(what) {
            card = Screen.openDialog()?.takeIf { Screen.dialogTitle(it) == "Вега" && condition(Screen.texts(Screen.dialogView(it))) }
            card != null
        }
        return card!!
    }

    @Test fun playerCardEditsGoalsPromotesAndWritesInTheDirectChannel() {
        // Lyra's direct chat has the newest message, so it heads the personal chats.
        hub.state.postMessage(ChatMessage("msg-lyra", "dm-orion-lyra", HubSeed.LYRA_ID, "text", "Ты где?", Instant.now()))
        val activity = Screen.launch()
        activity.click(R.id.directoryTabButton)
        TestHost.waitFor("the players") { "Вега" in names(activity) }
        // Clicks Vega's row wherever the name order placed it.
        rows(activity)[names(activity).indexOf("Вега")].performClick()
        var card = waitForCard("Vega's card") { "пилот • КЗ-10" in it }
        assertTrue(Screen.texts(Screen.dialogView(card)).contains("Очки: 64% • Бои: 52%"))

        Screen.button(Screen.dialogView(card), "Изменить цели").performClick()
        val goals = Screen.openDialog()!!
        val fields = Screen.dialogView(goals) as ViewGroup
        // The goals dialog's view holds the two EditTexts, score then battles; any other child
        // would fail the cast.
        val (scoreField, battlesField) = (0 until fields.childCount).map { fields.getChildAt(it) as EditText }
        scoreField.setText("200000")
        battlesField.setText("50")
        goals.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The card reloads with progress measured against the new goals.
        waitForCard("the new goals") { "Очки: 48% • Бои: 42%" in it }
        assertEquals(200_000, synchronized(hub.state) { hub.state.pilots.getValue(HubSeed.VEGA_ID).targetScore })

        card = Screen.openDialog()!!
        Screen.button(Screen.dialogView(card), "Повысить").performClick()
        card = waitForCard("Vega promoted") { "офицер • КЗ-10" in it }
        assertEquals("officer", synchronized(hub.state) { hub.state.pilots.getValue(HubSeed.VEGA_ID).role })
        // Once Vega is an officer, the card offers no promote button.
        assertFalse(Screen.texts(Screen.dialogView(card)).contains("Повысить"))

        // The card's positive button opens Vega's direct channel, not Lyra's, even though Lyra's
        // heads the personal chats.
        card.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("the personal chat") { activity.activePanel == MainPanel.CHAT }
        assertEquals(ChatShortcut.PERSONAL, activity.activeShortcut)
        assertEquals("dm-orion-vega", activity.prefs.selectedChannelId)
    }
}
