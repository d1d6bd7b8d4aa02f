/*
 * Drives MainActivity's command tools end to end against a HubServer signed in as Orion: the dock
 * launcher, picking recipients and sending signals, battle-result import, channel orders, the
 * White Star task tools and the White Star map. Each test launches the activity and waits for the
 * bootstrap or a screen state with TestHost.waitFor. It then acts through the view helpers and
 * checks both the screen and the hub's state, read under the state's lock. The helpers walk only
 * visible views, so assertions see what a user would see, and click refuses disabled views.
 */
package com.fenriza.notify

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import hubstub.HubSeed
import hubstub.HubServer
import java.time.Duration
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CommandTest {
    /**
     * Each test instance starts its own hub and tearDown stops it, so no hub state carries from
     * one test to the next.
     */
    private val hub = HubServer.start()
    /**
     * A getter, so every use reads the hub's current state object.
     */
    private val state get() = hub.state
    private val orion = HubSeed.ORION_ID

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.signIn(hub, orion)
    }

    @After fun tearDown() = hub.stop()

    /**
     * Reads while holding the state's monitor, the same lock these tests take when they change it,
     * so a read never sees a half-applied change.
     */
    private fun <T> hubState(read: () -> T): T = synchronized(state) { read() }

    /**
     * setup() takes the activity through create, start and resume; the bootstrap arrives
     * asynchronously, so callers get the activity only once it is non-null.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        TestHost.waitFor("the bootstrap") { activity.bootstrap != null }
    }

    /** Opens the dock from [tab]'s channel, as an officer would, and waits for the pilots' roster. */
    private fun openDock(tab: Int = R.id.generalTabButton): MainActivity = launch().also { activity ->
        activity.click(tab)
        activity.click(R.id.commandLaunchButton)
        // The roster is ready when the summary holds exactly the single whole-channel line, which
        // is what an empty pick shows.
        TestHost.waitFor("the roster") { activity.selectedRecipients() == listOf("Всем в канале. Нажми, чтобы выбрать пилотов.") }
    }

    /**
     * Collects this view and then, depth first, every visible descendant; a view that is not
     * VISIBLE drops out with its whole subtree, even if its children are marked visible.
     */
    private fun View.visible(): List<View> = if (visibility != View.VISIBLE) emptyList() else
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).visible() } else emptyList()

    /**
     * Buttons and EditTexts are TextViews too, so their labels and contents count; blank strings
     * are dropped.
     */
    private fun View.texts(): List<String> = visible().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    /**
     * Throws NoSuchElementException when no visible button has exactly this label.
     */
    private fun View.button(text: String): Button = visible().filterIsInstance<Button>().first { it.text == text }
    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.selectedRecipients() = view(R.id.recipientSelectedContainer).texts()

    /** Clicks like a finger would: a disabled button takes no click. */
    private fun MainActivity.click(id: Int) {
        // View.performClick calls the listener whatever isEnabled says, so this assertion is what
        // turns a click on a disabled view into a failure.
        assertTrue("${resources.getResourceEntryName(id)} is enabled", view(id).isEnabled)
        view(id).performClick()
    }

    /**
     * Matches a substring of any visible text in the timeline, so card labels and message bodies
     * both count.
     */
    private fun MainActivity.timelineShows(text: String) = view(R.id.messagesRecycler).texts().any { text in it }

    @Test fun launchShowsPilotsTheOfficerOverlayAndOpensAndClosesTheDockForOfficers() {
        // Signing in as Vega makes this first launch a pilot's.
        TestHost.signIn(hub, HubSeed.VEGA_ID)
        val pilot = launch()
        val overlay = pilot.view(R.id.officerOnlyOverlay)
        pilot.click(R.id.commandLaunchButton)
        // It starts from the state's values: transparent, a little lower.
        assertTrue(overlay.isShown)
        assertEquals(0f, overlay.alpha)
        assertEquals(pilot.resources.getDimensionPixelSize(R.dimen.spacing_l).toFloat(), overlay.translationY)
        assertEquals(MainPanel.OVERVIEW, pilot.activePanel)
        assertFalse(pilot.toolsExpanded)
        // Robolectric's main looper is paused, so the animation advances only as idleFor moves its
        // clock; 500 ms brings the overlay fully in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1f, overlay.alpha)
        assertEquals(0f, overlay.translationY)
        // Three more seconds let the overlay hide itself again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(overlay.isShown)

        // Signing in as Orion again makes the second activity an officer's.
        TestHost.signIn(hub, orion)
        val officer = launch()
        val launcher = officer.view(R.id.commandLaunchButton)
        officer.click(R.id.commandLaunchButton)
        assertEquals(MainPanel.CHAT, officer.activePanel)
        assertTrue(officer.view(R.id.toolsPanel).isShown)
        // While the dock is open, the node button's label carries the up arrow.
        assertEquals("КОМАНДНЫЙ УЗЕЛ  ▲", officer.text(R.id.commandNodeButton))
        assertTrue(launcher.isSelected)
        assertFalse(officer.view(R.id.officerOnlyOverlay).isShown)

        // A second press on the launcher closes the dock but stays in the chat panel.
        officer.click(R.id.commandLaunchButton)
        assertEquals(MainPanel.CHAT, officer.activePanel)
        assertFalse(officer.view(R.id.toolsPanel).isShown)
        assertFalse(launcher.isSelected)
        officer.click(R.id.commandLaunchButton)
        // The node button closes the dock just as the launcher does.
        officer.click(R.id.commandNodeButton)
        assertFalse(officer.view(R.id.toolsPanel).isShown)

        // Leaving the chat collapses the dock, and the launch button follows it.
        officer.click(R.id.commandLaunchButton)
        officer.click(R.id.directoryTabButton)
        assertFalse(officer.toolsExpanded)
        assertFalse(launcher.isSelected)
    }

    @Test fun pickedPilotsHeadTheSignalToTheGatherChannelAndThePing() {
        val activity = openDock()
        val picker = activity.view(R.id.recipientPickerList)
        // Pinging needs picked pilots, so the button starts disabled.
        assertFalse(activity.view(R.id.prefillPingButton).isEnabled)
        activity.click(R.id.recipientSelectorSummaryRow)
        // The picker lists the channel's three pilots by name.
        assertEquals(listOf("Вега", "Лира", "Орион"), picker.texts())
        picker.visible().first { it.isClickable && "Лира" in it.texts() }.performClick()
        picker.visible().first { it.isClickable && "Вега" in it.texts() }.performClick()
        // Picking marks rows without reordering or hiding them.
        assertEquals(listOf("Вега", "Лира", "Орион"), picker.texts())
        activity.click(R.id.recipientConfirmButton)
        assertFalse(picker.isShown)
        // The summary shows the picked names in name order, not in pick order: Лира was picked
        // first.
        assertEquals(listOf("Вега", "Лира"), activity.selectedRecipients())
        assertTrue(activity.view(R.id.recipientExpandButton).isShown)

        activity.click(R.id.sendBroadcastButton)
        // Sending with empty fields is refused with an error.
        assertEquals("Заполни заголовок и текст сигнала.", activity.text(R.id.errorView))
        activity.click(R.id.prefillRollCallButton)
        assertEquals("ПЕРЕКЛИЧКА", activity.text(R.id.signalTitleField))
        activity.click(R.id.sendBroadcastButton)
        TestHost.waitFor("the sent notice") { activity.view(R.id.noticeView).isShown }
        // The notice counts the two picked pilots and names the gather channel, even though the
        // dock was opened from the general channel.
        assertEquals("Сигнал «ПЕРЕКЛИЧКА» отправлен в «Сбор», получателей: 2.", activity.text(R.id.noticeView))
        val signal = hubState { state.messages.last() }
        assertEquals("chat-event-ops", signal.channelId)
        assertEquals("ПЕРЕКЛИЧКА", signal.systemTitle)
        // The stored body opens with a recipient block, one checked line per picked pilot and then
        // a blank line, before the prefilled text.
        assertEquals("Кому:\n☑ Вега\n☑ Лира\n\nПодтвердить готовность к событию. Ответить в течение 10 минут.", signal.body)
        // A successful send clears the title field.
        assertEquals("", activity.text(R.id.signalTitleField))
        activity.click(R.id.eventOpsTabButton)
        TestHost.waitFor("the signal in the Сбор timeline") { activity.timelineShows("ПЕРЕКЛИЧКА") }

        activity.click(R.id.prefillPingButton)
        // The ping prefill mentions each picked pilot; a second press leaves the same text rather
        // than adding the mentions again.
        assertEquals("@Вега @Лира", activity.text(R.id.composerField))
        activity.click(R.id.prefillPingButton)
        assertEquals("@Вега @Лира", activity.text(R.id.composerField))

        // Picked pilots who left the roster are no recipients any more.
        hubState { listOf(HubSeed.VEGA_ID, HubSeed.LYRA_ID).forEach { state.pilots.getValue(it).status = "left" } }
        // Closing and reopening the dock reloads the roster from the hub, which drops the pilots
        // marked left and puts the summary back to the whole channel.
        activity.click(R.id.commandNodeButton)
        activity.click(R.id.commandLaunchButton)
        TestHost.waitFor("the new roster") { activity.selectedRecipients().first().startsWith("Всем") }
        activity.click(R.id.prefillPingButton)
        // With no picked pilots left, ping answers with an error instead of filling the composer.
        assertEquals("Сначала выбери пилотов для пинга.", activity.text(R.id.errorView))
    }

    @Test fun battleResultIsImportedOrItsMessageShown() {
        val activity = openDock()
        // The import button starts disabled; typing the score and battles enables it.
        assertFalse(activity.view(R.id.submitBattleResultButton).isEnabled)
        // 3000000000 is above Int.MAX_VALUE (2147483647), and the delta field is still empty when
        // this submit runs; the submit is refused with the integers message.
        activity.type(R.id.battleTotalScoreField, "3000000000")
        activity.type(R.id.battleBattlesField, "42")
        activity.click(R.id.submitBattleResultButton)
        assertEquals("Укажи очки и число боёв целыми числами.", activity.text(R.id.errorView))

        // 201500 fits in an Int, and a delta is now entered, so the import goes through.
        activity.type(R.id.battleTotalScoreField, "201500")
        activity.type(R.id.battleDeltaField, "19100")
        activity.click(R.id.submitBattleResultButton)
        TestHost.waitFor("the import notice") { activity.view(R.id.noticeView).isShown }
        assertEquals("Результат принят: 201500 очков, 42 боёв.", activity.text(R.id.noticeView))
        val snapshot = hubState { state.scoreImports.last().snapshots.single() }
        // The hub stores one snapshot for this import, with score, battles and delta as typed;
        // single() fails if there are more.
        assertEquals(listOf(201_500, 42, 19_100), listOf(snapshot.totalScore, snapshot.battlesPlayed, snapshot.deltaScore))
        // A successful import clears the score field.
        assertEquals("", activity.text(R.id.battleTotalScoreField))
    }

    @Test fun ordersForTheChannelAreSentNowOrCancelledAndTheListReloads() {
        val activity = launch()
        activity.click(R.id.generalTabButton)
        // Opens the quick-order dialog from the channel menu, fills in title and body, schedules
        // the order and returns the dialog's decor view, which stays open and lists the channel's
        // orders.
        fun order(title: String, body: String): View {
            activity.click(R.id.channelMenuButton)
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // Finds the menu item by its title and fires it by id, as a tap on it would.
            popup.menu.performIdentifierAction((0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == "Приказ в канал" }.itemId, 0)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Быстрый приказ: Общее", shadowOf(dialog).title.toString())
            val content = dialog.window!!.decorView
            // The first two visible EditTexts are taken as title and body; the destructuring
            // throws if there are fewer.
            val (titleField, bodyField) = content.visible().filterIsInstance<EditText>()
            titleField.setText(title)
            bodyField.setText(body)
            content.button("Поставить приказ").performClick()
            // The title field also holds the title, so EditTexts are excluded and only the row in
            // the order list can match.
            TestHost.waitFor("the order listed") { content.visible().any { it !is EditText && it is TextView && it.text == title } }
            return content
        }

        val first = order("Сбор на КЗ-11", "Все в Сбор к 21:00")
        // A new order is only scheduled and not yet posted.
        assertTrue(first.texts().contains("Приказов: 1 (Scheduled: 1)"))
        first.button("Отправить").performClick()
        TestHost.waitFor("the published order") { first.texts().contains("Приказов: 1 (Published: 1)") }
        assertEquals("Приказ «Сбор на КЗ-11» отправлен в «Общее».", activity.text(R.id.noticeView))
        val posted = hubState { state.messages.last() }
        // Sending posts a system message into the general channel, tagged as a command order.
        assertEquals(listOf("chat-general", "command_order", "Сбор на КЗ-11"), listOf(posted.channelId, posted.systemSource, posted.systemTitle))

        val second = order("Отбой", "Сбор переносится")
        second.button("Отменить").performClick()
        // The summary counts orders by status; cancelling the second order leaves the first one
        // published.
        TestHost.waitFor("the cancelled order") { second.texts().contains("Приказов: 2 (Cancelled: 1, Published: 1)") }
        assertEquals("cancelled", hubState { state.commandOrders.last().status })
        // The cancelled order posted nothing: the last hub message is still the first order's.
        assertEquals(posted, hubState { state.messages.last() })
    }

    @Test fun whiteStarShortcutSwapsInTheTaskToolsThatPublishAndPrefillTheComposer() {
        val activity = openDock()
        // The dock opened from the general tab shows only the general tools.
        assertTrue(activity.view(R.id.generalOpsPanel).isShown)
        assertFalse(activity.view(R.id.whiteStarOpsPanel).isShown)
        activity.click(R.id.whiteStarOneTabButton)
        assertFalse(activity.view(R.id.generalOpsPanel).isShown)
        assertTrue(activity.view(R.id.whiteStarOpsPanel).isShown)
        assertEquals("БЗ // ЗАДАЧИ", activity.text(R.id.whiteStarOpsTitle))

        activity.type(R.id.whiteStarTaskField, "Захват Весты")
        // A blank pilot counts as missing, so publishing is refused.
        activity.type(R.id.whiteStarPilotField, " ")
        activity.type(R.id.whiteStarDirectiveField, "Щиты на максимум")
        activity.click(R.id.whiteStarPublishTaskButton)
        assertEquals("Заполни задачу, исполнителя и приказ.", activity.text(R.id.errorView))
        activity.type(R.id.whiteStarPilotField, "Вега")
        // The ETA shortcut writes 15 into the ETA field.
        activity.click(R.id.whiteStarEta15Button)
        assertEquals("15", activity.text(R.id.whiteStarEtaField))
        activity.click(R.id.whiteStarPublishTaskButton)
        TestHost.waitFor("the task notice") { activity.text(R.id.noticeView) == "Задача БЗ опубликована." }
        val task = hubState { state.messages.last() }
        assertEquals(listOf("chat-white-star", "БЗ // Захват Весты"), listOf(task.channelId, task.systemTitle))
        // The task body has three lines: executor, ETA in minutes and the directive.
        assertEquals("Исполнитель: Вега\nETA: 15 мин\nПриказ: Щиты на максимум", task.body)
        // A refresh reloads the timeline, so the posted task appears as a task card.
        activity.click(R.id.refreshButton)
        TestHost.waitFor("the task card") { activity.timelineShows("ЗАДАЧА БЗ") }

        activity.click(R.id.whiteStarPrefillTimerButton)
        // Both prefills reuse the published task's pilot, ETA and name.
        assertEquals("@Вега БЗ // T-15 мин // Захват Весты", activity.text(R.id.composerField))
        activity.click(R.id.whiteStarPrefillStatusButton)
        assertEquals("БЗ // статус // Вега // Захват Весты // ETA 15 мин // подтвердить выполнение", activity.text(R.id.composerField))
    }

    @Test fun whiteStarMapShowsTheOperationAndTheTappedNode() {
        // Opening the dock from the White Star tab shows its task tools and its map.
        val activity = openDock(R.id.whiteStarOneTabButton)
        TestHost.waitFor("the battlefield") { activity.view(R.id.whiteStarBattlefieldCard).isShown }
        assertEquals("Белая Звезда #7", activity.text(R.id.whiteStarBattlefieldTitle))
        assertEquals("Active", activity.text(R.id.whiteStarBattlefieldStatus))
        assertTrue(activity.text(R.id.whiteStarBattlefieldMeta).startsWith("Фенриза Альфа • "))
        assertTrue(activity.text(R.id.whiteStarBattlefieldLegend).endsWith("Цель: удержать Кеплер и Весту до конца окна."))
        // Before any tap, the central star is the selected node.
        TestHost.waitFor("the star's details") { activity.text(R.id.whiteStarBattlefieldSelectedTitle) == "Белая Звезда" }
        assertEquals("Центральная звезда • Нейтральный сектор • q 0 • r 0", activity.text(R.id.whiteStarBattlefieldSelectedMeta))

        // Kepler (q -2, r 1) lies 3 hex radii left of the centre of the radius-3 grid, which fills
        // the view less a 16dp margin: 11 radii across, 7√3 down.
        val map = activity.view(R.id.whiteStarBattlefieldView)
        // 32dp in pixels: the 16dp margin counted on both sides.
        val margin = 32 * map.resources.displayMetrics.density
        // The radius is whichever fits. For a 1000 by 800 px view at density 2, the margin is 64
        // px, the width gives (1000-64)/11 ≈ 85.1 and the height gives (800-64)/12.12 ≈ 60.7, so
        // 60.7 px is used.
        val radius = minOf((map.width - margin) / 11f, (map.height - margin) / (7 * sqrt(3f)))
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, three radii left of the centre, make one tap on
        // Kepler's hex.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.width / 2f - 3 * radius, map.height / 2f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.width / 2f - 3 * radius, map.height / 2f, 0))
        assertEquals("Кеплер", activity.text(R.id.whiteStarBattlefieldSelectedTitle))
        assertEquals("Планета • Наша сторона • q -2 • r 1", activity.text(R.id.whiteStarBattlefieldSelectedMeta))
        assertEquals("Наш опорный узел: держать щиты и отгонять разведку.", activity.text(R.id.whiteStarBattlefieldSelectedBody))

        // The operation ends: opened again, the tools show the hub's message and no old operation.
        hubState { state.whiteStar = null }
        activity.click(R.id.generalTabButton)
        activity.click(R.id.whiteStarOneTabButton)
        // The hub's message appears as the error, and the old map card is hidden.
        TestHost.waitFor("the hub's message") { activity.text(R.id.errorView) == "Операции Белой Звезды сейчас нет." }
        assertFalse(activity.view(R.id.whiteStarBattlefieldCard).isShown)
    }
}
