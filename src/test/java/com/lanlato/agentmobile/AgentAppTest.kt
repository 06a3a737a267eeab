/*
 * Checks what creating the application does by itself, before any screen opens: it sets up two
 * notification channels, each with its own name and importance, and asks for AgentPushService to
 * be started.
 */
package com.lanlato.agentmobile

import android.app.NotificationManager
import android.content.Context

import com.lanlato.agentmobile.service.AgentPushService

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentAppTest {
    @Test
    fun launchCreatesBothChannelsThenStartsThePushService() {
        val app = RuntimeEnvironment.getApplication()
        // Confirms that the manifest's application class is the one Robolectric created, so the
        // checks below test AgentApp's own onCreate.
        assertEquals(AgentApp::class.java, app.javaClass)

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val messages = manager.getNotificationChannel("agent_messages")
        assertEquals("Agent Messages & Alerts", messages.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        val service = manager.getNotificationChannel("agent_service")
        assertEquals("Agent Sync Service", service.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.importance)

        // Robolectric does not run started services; it queues their intents on the shadow. Only
        // the target class of the first one is checked here, not its action or extras.
        assertEquals(AgentPushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
