package com.fenriza.notify

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenriza.notify.data.ApiClient
import com.fenriza.notify.data.ChatCacheStore
import com.fenriza.notify.data.NebulaPreferences
import com.fenriza.notify.push.PushContract
import hubstub.ChatMessage
import hubstub.Delivery
import hubstub.HubSeed
import hubstub.HubServer
import hubstub.QueueCard
import hubstub.postDiscordResult
import hubstub.postMessage
import java.io.ByteArrayInputStream
import java.net.URL
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
class ChatTest {
    private val hub = HubServer.start()
    private val state get() = hub.state
    private val prefs get() = NebulaPreferences(TestHost.context)
    private val orion = HubSeed.ORION_ID

    @Before fun setUp() {
        TestHost.pointAt(hub)
        TestHost.signIn(hub, orion)
    }

    @After fun tearDown() = hub.stop()

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun launchOnGeneral(latest: String = "Собираемся в 20:00"): MainActivity = launch().also { activity ->
        activity.click(R.id.generalTabButton)
        TestHost.waitFor("the General timeline") { activity.shows(latest) }
    }

    private fun <T> hubState(read: () -> T): T = synchronized(state) { read() }

    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    private fun View.visible(): List<View> = if (visibility != View.VISIBLE) emptyList() else
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).visible() } else emptyList()

    private fun View.textView(text: String): TextView? =
        visible().filterIsInstance<TextView>().firstOrNull { text in it.text.toString() }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shows(text: String) = findViewById<View>(R.id.messagesRecycler).textView(text) != null
    private val MainActivity.composer get() = findViewById<EditText>(R.id.composerField)
    private fun MainActivity.type(text: String) = composer.text.insert(composer.selectionEnd, text)

    /** The timeline row (one message group) showing [text]. */
    private fun MainActivity.row(text: String): View {
        val recycler = findViewById<RecyclerView>(R.id.messagesRecycler)
        return (0 until recycler.childCount).map(recycler::getChildAt).first { it.textView(text) != null }
    }

    /** Long-presses [text] where the app listens: the text itself or the card around it. */
    private fun MainActivity.longPress(text: String) {
        generateSequence<View>(row(text).textView(text)) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
    }

    private fun PopupMenu.titles() = (0 until menu.size()).map { menu.getItem(it).title.toString() }

    private fun choose(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        popup.menu.performIdentifierAction(popup.menu.getItem(popup.titles().indexOf(title)).itemId, 0)
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test fun bootstrapKeepsTheStoredChannelWhenTheShortcutFindsNone() {
        // A shortcut's channel wins (General by default); without one the stored id beats the unread ranking.
        hubState {
            state.channels.remove("chat-general")
            state.membership("chat-event-ops", orion).unreadCount = 4
        }
        prefs.selectedChannelId = "chat-trade"

        val activity = launch()

        TestHost.waitFor("the stored channel") { activity.text(R.id.selectedChannelTitle) == "Биржа" }
        activity.click(R.id.statusCard)
        TestHost.waitFor("its timeline") { activity.shows("Меняю артефакты") }
    }

    @Test fun shortcutTabsOpenTheirChannelsAndPersonalChats() {
        val activity = launchOnGeneral()
        for ((tab, title) in listOf(
            R.id.eventOpsTabButton to "Сбор", R.id.marketTabButton to "Биржа",
            R.id.whiteStarOneTabButton to "БЗ-1", R.id.generalTabButton to "Общее",
        )) {
            activity.click(tab)
            assertEquals(title, activity.text(R.id.selectedChannelTitle))
        }

        activity.click(R.id.personalTabButton)
        val dialog = latestDialog()
        assertEquals("Личных чатов: 2", shadowOf(dialog).message.toString())
        val list = dialog.window!!.decorView.all().filterIsInstance<RecyclerView>().single()
        TestHost.waitFor("the personal chats") { list.childCount == 2 }
        list.all().first { it.id == R.id.channelContainer && it.textView("Лира") != null }.performClick()
        assertEquals("Лира", activity.text(R.id.selectedChannelTitle))
        assertEquals("dm-orion-lyra", prefs.selectedChannelId)
        // A refresh keeps the open chat, not the top one (Вега's).
        activity.click(R.id.refreshButton)
        TestHost.waitFor("the reload") { activity.findViewById<View>(R.id.refreshButton).isEnabled }
        assertEquals("Лира", activity.text(R.id.selectedChannelTitle))
    }

    @Test fun shortcutWithoutSessionShowsItsMessage() {
        prefs.sessionToken = ""
        val activity = launch()

        activity.click(R.id.eventOpsTabButton)

        assertEquals(activity.getString(R.string.setup_requires_access_key), activity.text(R.id.errorView))
    }

    @Test fun rsEventNotificationOpensTheGatherChannel() {
        val shade = Intent(TestHost.context, MainActivity::class.java)
            .putExtra(PushContract.EXTRA_RS_SHADE_LAUNCH_ACTION, PushContract.RS_SHADE_LAUNCH_EVENT_OPS)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(shade)).setup()
        val activity = controller.get()
        TestHost.waitFor("the Сбор channel") { activity.text(R.id.selectedChannelTitle) == "Сбор" }
        assertFalse(activity.intent.hasExtra(PushContract.EXTRA_RS_SHADE_LAUNCH_ACTION))

        activity.click(R.id.generalTabButton)
        controller.newIntent(Intent(shade))
        assertEquals("Сбор", activity.text(R.id.selectedChannelTitle))
    }

    @Test fun timelineIsCachedFollowsTheSubscriptionAndFallsBackToTheCache() {
        hubState { state.membership("chat-general", orion).subscribed = false }
        val activity = launchOnGeneral()

        assertEquals("Общее", activity.text(R.id.selectedChannelTitle))
        assertEquals("Клан | общее", activity.text(R.id.selectedChannelMeta))
        assertEquals(activity.getString(R.string.composer_hint_join_on_send), activity.composer.hint.toString())
        assertEquals(3, ChatCacheStore.loadTimeline(TestHost.context, "chat-general")!!.messages.size)

        hub.stop()
        activity.click(R.id.refreshButton)
        TestHost.waitFor("the cache notice") { activity.text(R.id.noticeView).startsWith("Нет связи") }
        assertTrue(activity.shows("Собираемся в 20:00"))
        // The client's calls answer in order: once this one has, no later failure took the strip.
        var answered = false
        ApiClient.loadTelegramIntegrationOverviewAsync(activity) { answered = true }
        TestHost.waitFor("the calls before it") { answered }
        assertEquals("Нет связи с хабом: показаны сохранённые сообщения.", activity.text(R.id.noticeView))
        assertTrue(activity.findViewById<View>(R.id.noticeView).isShown)
    }

    @Test fun channelMenuMarksReadMutesAndUnsubscribes() {
        hubState {
            state.membership("chat-general", orion).unreadCount = 2
            state.deliveries.add(Delivery(orion, "chat-general", Instant.now().plusSeconds(600)))
        }
        val activity = launchOnGeneral()
        val membership = hubState { state.membership("chat-general", orion) }

        activity.click(R.id.channelMenuButton)
        assertEquals(listOf("Прочитано", "Не уведомлять", "Покинуть канал", "Приказ в канал"), ShadowPopupMenu.getLatestPopupMenu().titles())
        choose("Прочитано")
        TestHost.waitFor("the read notice") { activity.text(R.id.noticeView) == "Канал прочитан, подтверждено сигналов: 1." }
        assertEquals(0, hubState { membership.unreadCount })

        activity.click(R.id.channelMenuButton)
        choose("Не уведомлять")
        TestHost.waitFor("muted") { activity.text(R.id.selectedChannelMeta).endsWith("без звука") }
        assertTrue(hubState { membership.muted })
        activity.click(R.id.channelMenuButton)
        choose("Уведомлять")
        TestHost.waitFor("unmuted") { !hubState { membership.muted } }

        activity.click(R.id.channelMenuButton)
        choose("Покинуть канал")
        TestHost.waitFor("unsubscribed") { activity.composer.hint == activity.getString(R.string.composer_hint_join_on_send) }
        assertFalse(hubState { membership.subscribed })
    }

    @Test fun sendingBlankTextIsBlockedAndAnUnsubscribedChannelIsJoinedFirst() {
        hubState { state.membership("chat-general", orion).subscribed = false }
        val activity = launchOnGeneral()

        activity.composer.setText("Иду на КЗ-11")
        activity.click(R.id.sendButton)
        TestHost.waitFor("the sent message") { activity.shows("Иду на КЗ-11") }
        assertTrue(hubState { state.membership("chat-general", orion).subscribed })
        assertEquals("Иду на КЗ-11", hubState { state.messages.last().body })

        activity.type("   ")
        activity.click(R.id.sendButton)
        assertEquals(activity.getString(R.string.send_requires_text), activity.text(R.id.errorView))
        activity.composer.setText("Буду через час")
        activity.click(R.id.sendButton)
        TestHost.waitFor("the second message") { activity.shows("Буду через час") }
        assertFalse(activity.findViewById<View>(R.id.errorView).isShown)
    }

    @Test fun photoAndReplyReachTheHubAndTheAttachmentButtonCreatesAQueueCard() {
        val photo = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 7)
        val uri = Uri.parse("content://photos.test/42")
        shadowOf(TestHost.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(photo) }
        val activity = launchOnGeneral()
        val preview = activity.findViewById<View>(R.id.composerAttachmentPreviewPanel)
        fun pickPhoto() {
            activity.click(R.id.attachmentButton)
            choose("Прикрепить фото")
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            TestHost.waitFor("the photo preview") { preview.isShown }
        }

        pickPhoto()
        activity.click(R.id.composerAttachmentPreviewCloseButton)
        assertFalse(preview.isShown)
        pickPhoto()
        activity.longPress("Я после обеда")
        choose("Ответить")
        assertEquals("Лира", activity.text(R.id.replyComposerAuthor))
        activity.type("Беру тебя")
        activity.click(R.id.sendButton)

        TestHost.waitFor("the reply in the timeline") { activity.shows("Беру тебя") }
        val sent = hubState { state.messages.last() }
        assertEquals(hubState { state.messages.first { it.body.startsWith("Я после обеда") }.id }, sent.replyToId)
        assertArrayEquals(photo, URL(sent.attachments.single().getString("url")).readBytes())
        assertFalse(preview.isShown)

        activity.click(R.id.attachmentButton)
        choose("Очередь на КЗ")
        shadowOf(latestDialog()).clickOnItem(9)
        TestHost.waitFor("the queue card") { activity.shows("КЗ-10") }
        assertEquals(10, hubState { state.messages.last().queue!!.redStarLevel })
    }

    @Test fun longPressOffersReactionReplyAndDelete() {
        val activity = launchOnGeneral()
        val lyraMessage = hubState { state.messages.first { it.body.startsWith("Я после обеда") } }

        activity.longPress("Я после обеда")
        assertEquals(listOf("Реакция", "Ответить", "Удалить"), ShadowPopupMenu.getLatestPopupMenu().titles())
        choose("Реакция")
        shadowOf(latestDialog()).clickOnItem(0)
        TestHost.waitFor("the reaction chip") { activity.shows("👍 1") }
        assertEquals(setOf(orion), hubState { lyraMessage.reactions.getValue("👍").toSet() })
        activity.row("Я после обеда").textView("👍 1")!!.performClick()
        TestHost.waitFor("the reaction taken back") { !activity.shows("👍 1") }
        assertTrue(hubState { lyraMessage.reactions["👍"].isNullOrEmpty() })

        activity.longPress("Я после обеда")
        choose("Удалить")
        TestHost.waitFor("the message gone") { !activity.shows("Я после обеда") }
        assertTrue(hubState { lyraMessage.deleted })
    }

    @Test fun queueCardSlotsJoinLeaveExtendAndTheAvatarOpensThePlayerCard() {
        val card = QueueCard(HubSeed.VEGA_ID, 10, Instant.now().plus(Duration.ofMinutes(20)))
        val expiresAt = card.expiresAt
        hubState {
            state.postMessage(ChatMessage(state.newId("msg"), "chat-general", HubSeed.VEGA_ID, "queue_card", "Очередь на КЗ-10", Instant.now(), queue = card))
        }
        val activity = launchOnGeneral(latest = "КЗ-10")
        fun slots() = activity.row("КЗ-10").all().filter { it is FrameLayout && it.isClickable }

        fun ownSlotShown() = (slots().first() as FrameLayout).getChildAt(0) is ImageView

        slots().first().performClick()
        TestHost.waitFor("the own slot") { ownSlotShown() }
        assertEquals(orion, hubState { card.slots[0] })
        slots().first().performClick()
        TestHost.waitFor("the slot free again") { !ownSlotShown() }
        assertEquals(null, hubState { card.slots[0] })

        activity.longPress("КЗ-10")
        assertEquals(listOf("Реакция", "Продлить на 20 минут", "Ответить", "Удалить"), ShadowPopupMenu.getLatestPopupMenu().titles())
        choose("Продлить на 20 минут")
        TestHost.waitFor("extended") { hubState { card.expiresAt } == expiresAt.plus(Duration.ofMinutes(20)) }

        activity.row("КЗ-10").findViewById<View>(R.id.messageAvatarView).performClick()
        TestHost.waitFor("the player card") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Вега", shadowOf(latestDialog()).title.toString())
    }

    @Test fun newGatherResultIsAnnouncedOnceAndRecordedForTheRsEvent() {
        val activity = launchOnGeneral()
        activity.click(R.id.eventOpsTabButton)
        TestHost.waitFor("the Сбор timeline") { activity.shows("Кто со мной") }
        assertEquals("", prefs.lastDiscordResultNoticeMessageId)

        val result = hubState { state.postDiscordResult(listOf("Орион"), 11, 61_000) }
        activity.click(R.id.refreshButton)
        val text = "Орион сходил на КЗ-11 и принёс +61 000 очков."
        TestHost.waitFor("the announcement") { activity.text(R.id.noticeView).replace('\u00a0', ' ') == text }
        assertEquals(result.id, prefs.lastDiscordResultNoticeMessageId)
        assertEquals(text, prefs.lastRsAutoResultText.replace('\u00a0', ' '))

        val second = hubState { state.postDiscordResult(listOf("Лира"), 10, 42_000) }
        activity.click(R.id.refreshButton)
        TestHost.waitFor("the newer announcement") { prefs.lastDiscordResultNoticeMessageId == second.id }
        assertEquals("Лира сходил на КЗ-10 и принёс +42 000 очков.", activity.text(R.id.noticeView).replace('\u00a0', ' '))

        activity.click(R.id.channelMenuButton)
        choose("Прочитано")
        TestHost.waitFor("the read notice") { activity.text(R.id.noticeView) == "Канал отмечен прочитанным." }
        activity.click(R.id.refreshButton)
        TestHost.waitFor("the reload") { activity.findViewById<View>(R.id.refreshButton).isEnabled }
        assertEquals("Канал отмечен прочитанным.", activity.text(R.id.noticeView))
    }

    @Test fun mentionSuggestionsOfferPlayersAndInsertTheChosenName() {
        hubState { state.pilots.getValue(HubSeed.LYRA_ID).lastAppSeenAt = Instant.now().plusSeconds(60) }
        val activity = launchOnGeneral()
        val suggestions = activity.findViewById<ViewGroup>(R.id.mentionSuggestionsList)

        activity.type("Привет, @")
        TestHost.waitFor("the suggestions") { activity.findViewById<View>(R.id.mentionSuggestionsShell).isShown }
        assertEquals(listOf("@Лира", "@Орион", "@Вега"), suggestions.all().filterIsInstance<TextView>().map { it.text.toString() })

        activity.type("В")
        suggestions.textView("@Вега")!!.performClick()
        assertEquals("Привет, @Вега ", activity.composer.text.toString())
        assertFalse(activity.findViewById<View>(R.id.mentionSuggestionsShell).isShown)
    }
}
