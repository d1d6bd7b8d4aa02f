/*
 * Tests the overview panel and the red star queue card against a HubServer, with notifications
 * granted and Orion signed in. Hub state is set under its lock before launch or changed while the
 * activity runs, and each test waits for a view state with TestHost.waitFor before asserting
 * texts. Notification actions go through PushActionReceiver broadcasts and are read back from
 * NebulaPreferences. The queue tests also read the posted notification through the
 * NotificationManager shadow.
 */
package com.fenriza.notify

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.data.formatChatEnumLabel
import com.fenriza.notify.push.PushActionReceiver
import com.fenriza.notify.push.PushContract
import com.fenriza.notify.push.PushPayload
import com.fenriza.notify.rs.buildRedStarQueueNotificationsNotice
import hubstub.Delivery
import hubstub.HubSeed
import hubstub.HubServer
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    private val hub = HubServer.start()
    private val context get() = TestHost.context
    /**
     * Builds a new NebulaPreferences on each access, so reads see whatever the app has stored
     * since.
     */
    private val prefs get() = NebulaPreferences(context)

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.grantNotifications()
        TestHost.signIn(hub, HubSeed.ORION_ID)
    }

    @After fun tearDown() = hub.stop()

    /**
     * Returns the controller, so tests can pause, resume or recreate the activity.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.awaitSeason() =
        TestHost.waitFor("the season") { findViewById<View>(R.id.redStarCountdownOverlay).visibility == View.VISIBLE }

    /**
     * Returns the big text of the notification with id 41117, or an empty string when none is
     * posted.
     */
    private fun shadeText(): String {
        val shade = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(41117)
        return shade?.let { shadowOf(it).bigText.toString() }.orEmpty()
    }

    @Test fun overviewShowsInboxCountsFromTheBootstrapAndTheLastNotificationAction() {
        synchronized(hub.state) {
            // Four unread messages with one mention in the general channel, plus two unread in the
            // gather channel, give the 6 and 1 that the unread line expects.
            hub.state.membership("chat-general", HubSeed.ORION_ID).apply {
                unreadCount = 4
                mentionUnreadCount = 1
            }
            hub.state.membership("chat-event-ops", HubSeed.ORION_ID).unreadCount = 2
            // Two deliveries to the system channel: one a minute old and one ten minutes ahead.
            hub.state.deliveries += Delivery(HubSeed.ORION_ID, "chat-system", Instant.now().minusSeconds(60))
            hub.state.deliveries += Delivery(HubSeed.ORION_ID, "chat-system", Instant.now().plusSeconds(600))
        }
        val payload = PushPayload("n-7", "order", "Сбор КЗ-11", "Все в Сбор к 21:00", "", "", HubSeed.ORION_ID)
        // An acknowledge broadcast sent before launch, as from the push's action button, records
        // the last action in prefs.
        context.sendBroadcast(
            payload.fillIntent(Intent(context, PushActionReceiver::class.java).setAction(PushContract.ACTION_ACKNOWLEDGE)),
        )
        TestHost.waitFor("the recorded action") { prefs.lastAction.isNotBlank() }

        val controller = launch()
        val activity = controller.get()
        TestHost.waitFor("the bootstrap") { activity.bootstrap != null }

        // Counts the channels the way the hub does, so the expected text follows the seed.
        val channels = synchronized(hub.state) { hub.state.visibleChannels(HubSeed.ORION_ID).size }
        assertEquals(context.getString(R.string.overview_inbox_format, "Орион", channels), activity.text(R.id.inboxValue))
        assertEquals(context.getString(R.string.overview_unread, 6, 1), activity.text(R.id.unreadCountValue))
        assertEquals(context.getString(R.string.overview_urgent, 2, 1), activity.text(R.id.urgentCountValue))
        assertEquals("Подтверждено: Сбор КЗ-11", activity.text(R.id.lastActionValue))

        // Away from the app, the user snoozes the push; back in it, the overview tells.
        controller.pause()
        context.sendBroadcast(payload.fillIntent(Intent(context, PushActionReceiver::class.java).setAction(PushContract.ACTION_SNOOZE)))
        TestHost.waitFor("the snooze") { prefs.lastAction.startsWith("Отложено") }
        controller.resume()
        assertEquals("Отложено на 30 минут: Сбор КЗ-11", activity.text(R.id.lastActionValue))
    }

    @Test fun liveSeasonCountsDownToItsEndAndTicksWhileShown() {
        val activity = launch().get()
        activity.awaitSeason()
        assertEquals("Сезон 14", activity.text(R.id.seasonTitleValue))
        assertEquals("До конца сезона", activity.text(R.id.seasonStatusValue))
        val first = activity.text(R.id.redStarCountdownOverlay)

        // The countdown comes from the wall clock, so a real second has to pass; idleFor then runs
        // the tick scheduled on the paused main looper.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val second = activity.text(R.id.redStarCountdownOverlay)
        assertNotEquals(first, second)
        // The remaining time is measured after the tick, so the shown value may be a second older;
        // both formats are accepted.
        val remaining = hub.state.season.endsAt.toEpochMilli() - System.currentTimeMillis()
        assertTrue(second, second in setOf(formatSeasonCountdown(remaining), formatSeasonCountdown(remaining + 1_000)))
    }

    @Test fun scheduledSeasonShowsTheDaysToItsStart() {
        synchronized(hub.state) {
            // A start 60 hours ahead, with a 14-day season after it, makes the season scheduled
            // rather than live.
            hub.state.season.startsAt = Instant.now().plus(Duration.ofHours(60))
            hub.state.season.endsAt = hub.state.season.startsAt.plus(Duration.ofDays(14))
        }

        val activity = launch().get()
        activity.awaitSeason()

        assertEquals("До старта сезона", activity.text(R.id.seasonStatusValue))
        assertEquals(formatSeasonLeadTime(Duration.ofHours(60).toMillis()), activity.text(R.id.redStarCountdownOverlay))
    }

    @Test fun operationSlotsShowTheMigratedLegacySlotAndKeepThePickedContentInItsSlotAfterARestart() {
        // A legacy top-slot value with padding. Launch moves it, trimmed, into the slot list and
        // blanks the old key.
        prefs.operationsTopSlot = " inbox_status "
        val controller = launch()
        val activity = controller.get()
        TestHost.waitFor("the bootstrap") { activity.bootstrap != null }
        val slots = activity.findViewById<LinearLayout>(R.id.operationsSlotsContainer)
        fun slotText(index: Int) = (slots.getChildAt(index) as TextView).text.toString()

        assertEquals("", prefs.operationsTopSlot)
        assertEquals(listOf("inbox_status"), prefs.getOperationSlots())
        // There is one child view per slot position, whether the slot is filled or not.
        assertEquals(OperationSlotPosition.entries.size, slots.childCount)
        // Builds the expected slot text with the same presenter the app uses.
        val state = OperationSlotPresentationState(activity.bootstrap, null, null, true, true, false)
        val inbox = OperationSlotContent.INBOX_STATUS
        assertEquals("${inbox.title}\n${buildOperationSlotBody(inbox, state)}", slotText(0))

        // The bottom slot, below an empty one.
        slots.getChildAt(2).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val menu = popup.menu
        // The menu offers every slot content, in declaration order.
        assertEquals(OperationSlotContent.entries.map { it.title }, (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Invokes the menu's listener with the rating item, as a tap on that item would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(menu.findItem(OperationSlotContent.RED_STAR_RATING.menuId))

        // Recreating the activity shows that the pick was stored and not just drawn.
        controller.recreate()
        val restarted = controller.get()
        TestHost.waitFor("the leaderboard") { restarted.text(R.id.rsLeaderboardMeta).isNotBlank() }
        val restartedSlots = restarted.findViewById<LinearLayout>(R.id.operationsSlotsContainer)
        assertEquals("Пустой слот: выбери, что здесь показывать", (restartedSlots.getChildAt(1) as TextView).text)
        val rating = (restartedSlots.getChildAt(2) as TextView).text
        // The rating slot starts with its title and ends with the note about results entered by
        // pilots.
        assertTrue(rating.toString(), rating.startsWith(OperationSlotContent.RED_STAR_RATING.title + "\n"))
        assertTrue(rating.toString(), rating.endsWith("По результатам, занесённым пилотами."))
    }

    @Test fun leaderboardCardListsTheSeasonsRankedResults() {
        val activity = launch().get()
        val list = activity.findViewById<LinearLayout>(R.id.rsLeaderboardList)
        TestHost.waitFor("the leaderboard") { list.childCount > 0 }

        assertEquals("TOP EVENT RS · Сезон 14", activity.text(R.id.rsLeaderboardTitle))
        // 79500 is 48000 plus 31500, the two seeded results.
        assertEquals("Пилотов: 2 · боёв: 2 · очков: 79500", activity.text(R.id.rsLeaderboardMeta))
        assertEquals(
            listOf("1. Вега — +48000, боёв: 1, КЗ 10", "2. Лира — +31500, боёв: 1, КЗ 10"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() },
        )
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rsLeaderboardEmpty).visibility)
    }

    @Test fun leaderboardWithoutResultsShowsTheEmptyText() {
        // With no score imports, the season has no results.
        synchronized(hub.state) { hub.state.scoreImports.clear() }

        val activity = launch().get()
        TestHost.waitFor("the leaderboard") { activity.text(R.id.rsLeaderboardMeta).isNotBlank() }

        assertEquals(0, activity.findViewById<LinearLayout>(R.id.rsLeaderboardList).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rsLeaderboardEmpty).visibility)
        assertEquals("Результатов RS EVENT в этом сезоне ещё нет.", activity.text(R.id.rsLeaderboardEmpty))
    }

    private fun MainActivity.openQueueCard(): LinearLayout {
        findViewById<View>(R.id.accessTabButton).performClick()
        TestHost.waitFor("the queue card") { text(R.id.rsQueueOverviewValue).startsWith("Активной заявки нет") }
        // The recent-requests list is the last child of the card that holds the overview line.
        val card = findViewById<View>(R.id.rsQueueOverviewValue).parent as LinearLayout
        return card.getChildAt(card.childCount - 1) as LinearLayout
    }

    private fun MainActivity.act(buttonId: Int, expectedNotice: String) {
        findViewById<View>(buttonId).performClick()
        TestHost.waitFor("the notice $expectedNotice") { text(R.id.noticeView) == expectedNotice }
    }

    @Test fun queueCardRequestsCancelsAndTogglesNotificationsResyncingTheRsEventNotification() {
        val activity = launch().get()
        val recent = activity.openQueueCard()
        // The seeded request is the list's last row; the new request appears at index 0, as
        // checked below.
        val seeded = recent.getChildAt(recent.childCount - 1)
        assertEquals("Вега", seeded.findViewById<TextView>(R.id.redStarRequestPlayerName).text.toString())
        assertEquals(
            context.getString(R.string.red_star_request_details_format, "Есть место под артефакты"),
            seeded.findViewById<TextView>(R.id.redStarRequestDetails).text.toString(),
        )

        activity.findViewById<TextView>(R.id.rsQueueLevelField).text = "7"
        activity.findViewById<TextView>(R.id.rsQueueNoteField).text = "после рейда"
        // Orion's is the only waiting level 7 request, so a trio of three still lacks 2.
        activity.act(R.id.rsQueueRequestButton, "Заявка на КЗ 7 принята. До тройки не хватает 2.")
        val request = synchronized(hub.state) { hub.state.rsRequests.last() }
        assertEquals(listOf(HubSeed.ORION_ID, "waiting", "после рейда"), listOf(request.participantId, request.status, request.note))
        assertEquals("Заявка на КЗ 7 активна. До набора тройки не хватает 2.", activity.text(R.id.rsQueueOverviewValue))
        assertEquals(
            context.getString(R.string.red_star_request_role_format, 7, formatChatEnumLabel("waiting")),
            recent.getChildAt(0).findViewById<TextView>(R.id.redStarRequestPlayerRole).text.toString(),
        )
        // Submitting also updates the queue notification in the shade.
        assertTrue(shadeText(), "Твоя заявка: КЗ-7" in shadeText())

        activity.act(R.id.rsQueueCancelButton, "Заявка RS снята.")
        // The request object is shared with the hub, so the cancel shows up in this same instance.
        assertEquals("cancelled", request.status)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rsQueueCancelButton).visibility)
        assertTrue(shadeText(), "Сбор пуст" in shadeText())

        // The toggle turns notifications off; the expected notice comes from the app's own
        // builder.
        activity.act(R.id.rsQueueToggleNotificationsButton, buildRedStarQueueNotificationsNotice(false))
        assertFalse(hub.state.pilots.getValue(HubSeed.ORION_ID).rsNotificationsEnabled)
        assertEquals("Включить оповещения о заявках", activity.text(R.id.rsQueueToggleNotificationsButton))
    }

    @Test fun queueSubmitTakesOnlyLevels1To12AndReportsTheTrioItCompletes() {
        synchronized(hub.state) {
            // Two pilots already wait at level 9, so Orion's request completes the trio.
            hub.state.requestRs(HubSeed.VEGA_ID, 9, null)
            hub.state.requestRs(HubSeed.LYRA_ID, 9, null)
        }
        val activity = launch().get()
        activity.openQueueCard()
        val level = activity.findViewById<TextView>(R.id.rsQueueLevelField)

        level.text = "13"
        // Level 13 lies outside 1 to 12, so the button is disabled. performClick still reaches the
        // listener, which shows the range error.
        assertFalse(activity.findViewById<View>(R.id.rsQueueRequestButton).isEnabled)
        activity.findViewById<View>(R.id.rsQueueRequestButton).performClick()
        assertEquals("Уровень КЗ — число от 1 до 12.", activity.text(R.id.errorView))

        level.text = "9"
        activity.act(R.id.rsQueueRequestButton, "Тройка на КЗ 9 собрана: Вега, Лира, Орион")
        assertEquals("Тройка собрана на КЗ 9. Вега, Лира, Орион", activity.text(R.id.rsQueueOverviewValue))
        // The completed trio replaces the request line in the notification.
        assertTrue(shadeText(), "Матч собран: КЗ-9" in shadeText())
    }
}
