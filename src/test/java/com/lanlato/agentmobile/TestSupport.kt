/*
 * Shared helpers for the Robolectric tests. They build messages, reset the static MessageStore,
 * wait for work on other threads, fake the agent hub with a MockWebServer, start the push service
 * the way the application does, and open the main screen. Hub counts requests and serves responses
 * from fields that tests change while its server threads read them. startPushService takes the
 * start intent that AgentApp queued, so it must run only once per test, after the application has
 * been created.
 */
package com.lanlato.agentmobile

import android.os.Looper
import android.view.ViewGroup

import com.lanlato.agentmobile.data.AgentMessage
import com.lanlato.agentmobile.data.MessageStore
import com.lanlato.agentmobile.databinding.ActivityMainBinding
import com.lanlato.agentmobile.databinding.ItemAgentMessageBinding
import com.lanlato.agentmobile.service.AgentPushService

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The arguments are positional: id, title, body, link, source, timestamp and createdAt. For
 * example, message("a", 1) has title "Title a" and body "Body a".
 */
fun message(id: String, timestamp: Long, link: String = "") =
    AgentMessage(id, "Title $id", "Body $id", link, "Source $id", timestamp, "")

/** The store as a new process has it: not yet initialised, empty in memory. */
fun resetStore() {
    // prefs is nulled before clear on purpose. MessageStoreTest reloads the saved list right after
    // resetStore, so clear must leave the disk alone at this point. Called with prefs set, clear
    // removes the cached list.
    MessageStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    MessageStore.clear()
}

/** Runs the main looper until [condition] holds; the service works on its own threads. */
fun idleUntil(what: String, condition: () -> Boolean) {
    // Each wait may take at most ten seconds of real time.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // The looper is idled before each check, so main-thread work posted by the service's
        // threads has run when the condition is tested.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The agent hub as a MockWebServer: queued stream responses, then streams that stay silent. */
class Hub : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val streams = LinkedBlockingQueue<MockResponse>()
    /**
     * Volatile because tests replace the history while the server's threads read it in dispatch.
     */
    @Volatile var history = MockResponse().setBody("""{"messages":[]}""")
    val streamRequests = AtomicInteger()
    val historyRequests = AtomicInteger()

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/api/mobile/stream" -> {
            streamRequests.incrementAndGet()
            // Once the queued responses run out, a stream connection gets no reply at all and so
            // stays silent.
            streams.poll() ?: MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        }
        "/api/mobile/messages" -> {
            historyRequests.incrementAndGet()
            history
        }
        else -> MockResponse().setResponseCode(404)
    }

    /**
     * The trailing slash is trimmed so that the setting holds a bare base URL, the same form
     * AppHost takes from -Dhub.
     */
    fun startService() = startPushService(server.url("/").toString().trimEnd('/'))
}

/** Points the setting at the hub, then creates the service from the intent that AgentApp sent. */
fun startPushService(hubUrl: String): ServiceController<AgentPushService> {
    val app = RuntimeEnvironment.getApplication()
    // commit writes synchronously, so the URL is in place before the service below is created.
    app.getSharedPreferences("agent_mobile_prefs", 0).edit().putString("server_url", hubUrl).commit()
    // Consumes the start intent that AgentApp queued, as AgentAppTest checks; a second call in the
    // same test would find no intent.
    return Robolectric.buildService(AgentPushService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
}

/** Opens MainActivity as the launcher does and binds its screen. */
fun openMainScreen(): ActivityMainBinding {
    // setup() takes the activity through create, start, resume and visible, so the collectors are
    // already running.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The content frame's first child is the root that MainActivity passed to setContentView.
    return ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
}

fun ActivityMainBinding.rows() =
    (0 until recyclerMessages.childCount).map { ItemAgentMessageBinding.bind(recyclerMessages.getChildAt(it)) }
