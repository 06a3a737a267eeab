/*
 * Runs AgentPushService against the Hub MockWebServer and checks what reaches the store, the
 * notifications, the clipboard and statusFlow. Each test queues stream responses or sets the
 * history before hub.startService. It then waits with idleUntil, because the service reads the
 * network on its own threads while its results land through the main looper. setUp empties the
 * static store first, and tearDown stops the service and the server so that no stream outlives a
 * test.
 */
package com.lanlato.agentmobile

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context

import com.lanlato.agentmobile.data.MessageStore
import com.lanlato.agentmobile.service.AgentPushService
import com.lanlato.agentmobile.service.AgentPushService.Companion.ConnectionStatus

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AgentPushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hub = Hub()
    private var service: ServiceController<AgentPushService>? = null
    private fun ids() = MessageStore.messagesFlow.value.map { it.id }
    private fun status() = AgentPushService.statusFlow.value

    /**
     * Keeps only message notifications, leaving out the foreground notification on the service
     * channel. It sorts them by when so that indexes are stable whatever order the shadow keeps.
     */
    private fun pushed(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.filter { it.channelId == "agent_messages" }.sortedBy { it.`when` }

    @Before
    fun setUp() = resetStore()

    @After
    fun tearDown() {
        service?.destroy()
        hub.server.shutdown()
    }

    @Test
    fun connectsAndTurnsEachDataLineIntoAStoredMessageAndANotification() {
        // The body holds one event-typed message, a comment line, a data line that is not JSON and
        // a second message. The not-JSON line must yield nothing, which is why two notifications
        // are expected. The one-second body delay keeps the stream open long enough for CONNECTED
        // to be seen.
        hub.streams.add(MockResponse().setBodyDelay(1, TimeUnit.SECONDS).setBody(
            "event: message\n" +
            """data: {"id":"1","title":"Build","body":"Done","link":"https://example.com/1","source":"Claude","timestamp":1000}""" + "\n\n" +
            ": keep-alive\ndata: not json\n\n" +
            """data: {"id":"2","title":"Review","body":"Ready","source":"Antigravity","timestamp":2000}""" + "\n\n"))
        service = hub.startService()
        // Posted when the service starts, before any stream data arrives.
        val foreground = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Agent Mobile Connected", foreground.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Syncing with Agent Hub...", foreground.extras.getString(Notification.EXTRA_TEXT))

        idleUntil("CONNECTED") { status() == ConnectionStatus.CONNECTED }
        idleUntil("two notifications") { pushed().size == 2 }
        // "2" arrived after "1", and the store puts new messages on top.
        assertEquals(listOf("2", "1"), ids())

        val notifications = pushed()
        assertEquals(listOf("Build · Claude", "Review · Antigravity"),
            notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        // Open Link appears only for a message that has a link; message "2" sends no link key, so
        // it gets Copy alone.
        assertEquals(listOf("Open Link ➔", "Copy"), notifications[0].actions.map { it.title.toString() })
        assertEquals(listOf("Copy"), notifications[1].actions.map { it.title.toString() })
    }

    @Test
    fun theNotificationsCopyActionPutsBodyAndLinkOnTheClipboard() {
        hub.streams.add(MockResponse().setBody(
            """data: {"id":"1","body":"Done","link":"https://example.com/1","timestamp":1000}""" + "\n\n"))
        service = hub.startService()
        idleUntil("a notification") { pushed().isNotEmpty() }

        // Sending the PendingIntent broadcasts to NotificationActionReceiver, which runs on the
        // main looper, hence the wait below.
        pushed()[0].actions.single { it.title == "Copy" }.actionIntent.send()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        idleUntil("the clipboard") { clipboard.primaryClip != null }
        // Body and link are joined by a space here, whereas a list row's copy joins them with a
        // line break.
        assertEquals("Done https://example.com/1", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun anHttpErrorDisconnectsThenTheServiceReconnects() {
        // The first connection gets a 500 response and the second gets a message, so a message in
        // the store proves that the service connected again after the error.
        hub.streams.add(MockResponse().setResponseCode(500))
        hub.streams.add(MockResponse().setBody("""data: {"id":"after","timestamp":5}""" + "\n\n"))
        service = hub.startService()

        // Both conditions are needed: DISCONNECTED is also the state before the first connection.
        idleUntil("DISCONNECTED after the 500") { hub.streamRequests.get() == 1 && status() == ConnectionStatus.DISCONNECTED }
        idleUntil("the reconnect's message") { pushed().size == 1 }
        assertEquals(listOf("after"), ids())
        assertEquals(2, hub.streamRequests.get())
    }

    @Test
    fun theHistoryAtStartReplacesTheStoreNewestFirst() {
        MessageStore.init(app)
        MessageStore.addMessage(message("old", 1))
        hub.history = MockResponse().setBody(
            """{"messages":[{"id":"a","timestamp":10},{"id":"b","timestamp":30},{"id":"c","timestamp":20}]}""")
        service = hub.startService()
        idleUntil("the history") { ids() == listOf("b", "c", "a") }
    }

    @Test
    fun aHistoryWithAMalformedElementLeavesTheStoreAsItWas() {
        MessageStore.init(app)
        MessageStore.addMessage(message("old", 1))
        // The element 42 is not an object, and the whole history is then dropped rather than
        // applied in part.
        hub.history = MockResponse().setBody("""{"messages":[{"id":"a","timestamp":10},42]}""")
        service = hub.startService()
        idleUntil("the history request") { hub.historyRequests.get() == 1 }
        // Nothing signals that the service has finished ignoring the history, so the test waits a
        // fixed half second before checking that nothing changed.
        Thread.sleep(500)
        assertEquals(listOf("old"), ids())
    }

    @Test
    fun afterTheServiceStopsNoNewConnectionIsMadeWhenTheStreamCloses() {
        // The stream sends only a comment line and ends after the one-second delay, while the
        // service is already destroyed.
        hub.streams.add(MockResponse().setBodyDelay(1, TimeUnit.SECONDS).setChunkedBody(": bye\n", 64))
        service = hub.startService()
        idleUntil("CONNECTED") { status() == ConnectionStatus.CONNECTED }
        service!!.destroy()
        service = null
        Thread.sleep(3500) // the stream ends after 1 s; a reconnect would come 2 s later
        // One request means the closed stream did not lead to a second connection.
        assertEquals(1, hub.streamRequests.get())
    }
}
