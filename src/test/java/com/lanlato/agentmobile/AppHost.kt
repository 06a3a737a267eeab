/*
 * Loops forever on the test thread. Each pass hands any newly started service intent to the
 * running service as the next start command, then advances the main looper by 100 ms so that
 * posted work runs. It then builds one text from the status, the empty state and the visible rows,
 * and prints it only when it differs from the last print. Each new notification is printed once.
 */
package com.lanlato.agentmobile

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, against the hub given as -Dhub:
 * `mvn -q test -Dtest=AppHost -Dhub=http://127.0.0.1:8080`. Its name matches no test pattern, so
 * the default test run leaves it out. It does the host's part only, then prints the screen each
 * time it changes and each notification posted, until it is stopped.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val hub = System.getProperty("hub") ?: error("give the hub's base URL: -Dhub=http://127.0.0.1:8080")
        val app = RuntimeEnvironment.getApplication() // AgentApp, created as Android creates it
        val service = startPushService(hub)
        val screen = openMainScreen()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val printed = mutableSetOf<Notification>()
        var shown = ""
        // startPushService already used start id 1, so later intents get 2, 3 and so on.
        var startId = 1
        while (true) {
            // Robolectric only queues startService intents, for example those sent by the screen's
            // buttons, so they reach the service only through this call.
            shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, ++startId) }
            // Moves the main looper's clock forward by 100 ms, so delayed main-thread tasks also
            // run, not just those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val text = "[${screen.txtConnectionStatus.text}]" +
                (if (screen.layoutEmptyState.visibility == View.VISIBLE) "\n  (no messages)" else "") +
                screen.rows().joinToString("") { row ->
                    "\n  ${row.txtSource.text} | ${row.txtTitle.text} | ${row.txtBody.text} | ${row.txtTime.text}" +
                        if (row.btnOpenLink.visibility == View.VISIBLE) " | Open Link ➔" else ""
                }
            // shown changes only when something is printed, so an unchanged screen prints nothing.
            if (text != shown) println("screen: $text").also { shown = text }
            // Set.add is true only the first time an instance is seen, so each notification prints
            // once however many passes list it.
            for (n in notifications.allNotifications.filter { printed.add(it) }) {
                println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                    "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} ${n.actions.orEmpty().map { it.title }}")
            }
            // The real-time pause lets the service's own threads read the hub between passes.
            Thread.sleep(100)
        }
    }
}
