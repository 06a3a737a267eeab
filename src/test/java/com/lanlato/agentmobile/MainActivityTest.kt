/*
 * Drives MainActivity's screen with the real MessageStore and, where a test needs it, the push
 * service against Hub. setUp empties the static store before opening the screen, so the screen's
 * onCreate initialises the store fresh for every test. Service intents sent by the buttons are
 * handed to the service by hand, with start id 2, because Robolectric only queues them.
 */
package com.lanlato.agentmobile

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanlato.agentmobile.data.MessageStore
import com.lanlato.agentmobile.databinding.ActivityMainBinding
import com.lanlato.agentmobile.service.AgentPushService
import com.lanlato.agentmobile.service.AgentPushService.Companion.ConnectionStatus

import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.mockwebserver.MockResponse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hub = Hub()
    private var service: ServiceController<AgentPushService>? = null
    private lateinit var screen: ActivityMainBinding

    @Before
    fun setUp() {
        resetStore()
        screen = openMainScreen()
    }

    @After
    fun tearDown() {
        service?.destroy()
        hub.server.shutdown()
    }

    @Test
    fun storedMessagesShowAsRowsNewestFirstAndTheEmptyStateOnlyWithoutThem() {
        idleUntil("the empty state") { screen.layoutEmptyState.visibility == View.VISIBLE }
        assertEquals(0, screen.rows().size)

        MessageStore.addMessage(message("a", 1))
        MessageStore.addMessage(message("b", 2))
        idleUntil("two rows") { screen.rows().size == 2 }
        assertEquals(View.GONE, screen.layoutEmptyState.visibility)
        // b was added after a, so it is the top row.
        assertEquals(listOf("Title b", "Title a"), screen.rows().map { it.txtTitle.text.toString() })

        screen.btnClearAll.performClick()
        idleUntil("no rows") { screen.rows().isEmpty() && screen.layoutEmptyState.visibility == View.VISIBLE }
        assertEquals(emptyList<Any>(), MessageStore.messagesFlow.value)
        // Clear also removes the cached list from disk, not just from memory.
        assertEquals(null, app.getSharedPreferences("agent_mobile_prefs", 0).getString("cached_messages", null))
    }

    @Test
    fun theStatusShowsAWordForEachState() {
        // Writes the companion's private backing field by reflection, so the screen sees each
        // state without a service. This depends on the field being named _statusFlow.
        @Suppress("UNCHECKED_CAST")
        val status = AgentPushService::class.java.getDeclaredField("_statusFlow")
            .apply { isAccessible = true }.get(null) as MutableStateFlow<ConnectionStatus>
        for ((state, word) in listOf(ConnectionStatus.CONNECTED to "Connected",
                ConnectionStatus.CONNECTING to "Connecting…", ConnectionStatus.DISCONNECTED to "Disconnected")) {
            status.value = state
            idleUntil(word) { screen.txtConnectionStatus.text.toString() == word }
        }
    }

    @Test
    fun testPushReachesTheServiceAndEndsInTheStoreAndANotification() {
        hub.history = MockResponse().setResponseCode(404) // an empty history would replace the sample
        // This creation uses start id 1; the Test Push intent below is then delivered as id 2.
        service = hub.startService()
        screen.btnTestPush.performClick()
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        // Checked without waiting, so this relies on the service storing the extra's message
        // within startCommand.
        assertEquals("Test Push", MessageStore.messagesFlow.value.first().title)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(manager).allNotifications.any { it.channelId == "agent_messages" })
    }

    @Test
    fun aPullFetchesTheHistoryAgainAndStopsTheSpinner() {
        service = hub.startService()
        // Waits for the fetch made at start, so that the history set next is served only to the
        // refresh.
        idleUntil("the history at start") { hub.historyRequests.get() == 1 }
        hub.history = MockResponse().setBody("""{"messages":[{"id":"fresh","timestamp":7}]}""")

        pull(screen.swipeRefresh)
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idleUntil("the fresh history") { MessageStore.messagesFlow.value.map { it.id } == listOf("fresh") }
        // The activity's listener stops the spinner itself, right after starting the service.
        assertEquals(false, screen.swipeRefresh.isRefreshing)
    }

    @Test
    fun aRowShowsItsMessageOpensItsLinkAndCopiesBodyAndLink() {
        MessageStore.addMessage(message("plain", 5))
        // The linked message has timestamp 0 and an empty source and title, and it is added last,
        // so it is the top row.
        MessageStore.addMessage(message("linked", 0, link = "https://example.com/x").copy(source = "", title = ""))
        idleUntil("two rows") { screen.rows().size == 2 }
        val (linked, plain) = screen.rows()

        // The row shows fallbacks: an empty source becomes "Agent", an empty title becomes
        // "Message" and a zero timestamp becomes "Recent".
        assertEquals("Agent", linked.txtSource.text.toString())
        assertEquals("Message", linked.txtTitle.text.toString())
        assertEquals("Recent", linked.txtTime.text.toString())
        // A non-zero timestamp shows as a clock time, a middle dot, a two-digit day and a word.
        assertTrue(plain.txtTime.text.toString().matches(Regex("""\d\d:\d\d:\d\d · \d\d \S+""")))
        assertEquals(View.GONE, plain.btnOpenLink.visibility)

        linked.btnOpenLink.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/x", opened.dataString)

        linked.btnItemCopy.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The row's own copy button joins body and link with a line break.
        assertEquals("Body linked\nhttps://example.com/x", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /** What SwipeRefreshLayout does when a pull ends: calls its OnRefreshListener. */
    private fun pull(view: SwipeRefreshLayout) {
        // Setting the spinner first makes the later false show that the listener turned it off.
        view.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(view) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
