/*
 * Runs a foreground Android service that keeps a Server-Sent Events connection open to an agent
 * hub and turns each pushed message into a stored entry and a notification with open-link and copy
 * actions. onCreate reads the hub URL, goes foreground, then starts two coroutines on one shared
 * IO scope: the reconnecting stream loop and a one-off history fetch that replaces the
 * MessageStore contents. Start intents can inject a message or ask for a refresh. onDestroy clears
 * isRunning, cancels the scope and cancels the open call so that a blocked read returns.
 */
package com.lanlato.agentmobile.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lanlato.agentmobile.AgentApp
import com.lanlato.agentmobile.MainActivity
import com.lanlato.agentmobile.R
import com.lanlato.agentmobile.data.AgentMessage
import com.lanlato.agentmobile.data.MessageStore
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class AgentPushService : Service() {

    companion object {
        private const val TAG = "AgentPushService"
        /**
         * Default hub base URL, used when the "server_url" preference is absent; endpoint paths
         * are appended to it by plain string concatenation.
         */
        const val SERVER_URL = "https://agent-hub.example"
        private const val STREAM_ENDPOINT = "/api/mobile/stream"
        private const val MESSAGES_ENDPOINT = "/api/mobile/messages"
        /** Start-intent extra: an AgentMessage as JSON, handled like a pushed one. */
        const val EXTRA_MESSAGE = "extra_message"
        /** Start-intent action: fetch the history again. */
        const val ACTION_REFRESH = "com.lanlato.agentmobile.ACTION_REFRESH"
        
        private const val NOTIFICATION_ID_FOREGROUND = 1001

        // SSE connection status for UI observation
        private val _statusFlow = MutableStateFlow(ConnectionStatus.DISCONNECTED)
        /**
         * Lives in the companion object, so it is shared by the whole process and keeps its last
         * value after the service is destroyed; observers can read it without binding to the
         * service.
         */
        val statusFlow: StateFlow<ConnectionStatus> = _statusFlow.asStateFlow()

        enum class ConnectionStatus {
            CONNECTING, CONNECTED, DISCONNECTED
        }
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as the stream loop, from
     * cancelling the history fetch, and the reverse; onDestroy cancels both through this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Controls both the reconnect loop and the inner read loop; it is set to true before the
     * stream starts, or the loop would exit at once.
     */
    private var isRunning = false
    /** The hub's base URL, read at start: the "server_url" setting when set, else SERVER_URL. */
    private lateinit var serverUrl: String
    /** The open stream's call, cancelled at destroy to release a read that is blocked waiting. */
    @Volatile private var streamCall: Call? = null
    /**
     * A zero read timeout means an idle stream is never cut by the client, so a quiet hub keeps
     * the connection; only the 15 second connect timeout limits the connection attempts.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // No timeout for SSE streaming
        .connectTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    override fun onCreate() {
        super.onCreate()
        MessageStore.init(applicationContext)
        // Must be assigned before startSseConnection and fetchRecentMessages run, because both
        // read this lateinit field.
        serverUrl = getSharedPreferences("agent_mobile_prefs", MODE_PRIVATE).getString("server_url", null) ?: SERVER_URL
        startForeground(NOTIFICATION_ID_FOREGROUND, createForegroundNotification("Syncing with Agent Hub..."))
        isRunning = true
        startSseConnection()
        // Also fetch historical messages once on startup to populate UI cache
        fetchRecentMessages()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The extra goes through the same path as a streamed message, so it is stored and notified
        // the same way.
        intent?.getStringExtra(EXTRA_MESSAGE)?.let { handleIncomingMessage(AgentMessage.fromJson(JSONObject(it))) }
        if (intent?.action == ACTION_REFRESH) fetchRecentMessages()
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reconnects and fetches the history again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        _statusFlow.value = ConnectionStatus.DISCONNECTED
        // Cancelling the scope alone does not interrupt the blocking readLine, which is why the
        // stream call is also cancelled on the next line.
        serviceScope.cancel()
        streamCall?.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createForegroundNotification(statusText: String): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java)
        // Request code 0 and FLAG_UPDATE_CURRENT make every build of this notification reuse the
        // same PendingIntent that opens MainActivity.
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, AgentApp.CHANNEL_SERVICE)
            .setContentTitle("Agent Mobile Connected")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(openAppPendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Opens a resilient Server-Sent Events (SSE) connection.
     * Automatically reconnects with exponential backoff if the socket drops.
     */
    private fun startSseConnection() {
        // One long-lived coroutine owns the whole connect, read, wait and reconnect cycle until
        // isRunning turns false.
        serviceScope.launch {
            // Wait before reconnecting: 2000 ms, then 3000, 4500, 6750, 10125, 15187, 22780, and
            // after that it stays at the 30000 cap.
            var backoffMs = 2000L
            while (isRunning) {
                _statusFlow.value = ConnectionStatus.CONNECTING
                var response: Response? = null
                try {
                    val request = Request.Builder()
                        .url(serverUrl + STREAM_ENDPOINT)
                        .header("Accept", "text/event-stream")
                        .header("Cache-Control", "no-cache")
                        .build()

                    // The call is saved before execute so that onDestroy can cancel it while it
                    // connects or reads.
                    response = okHttpClient.newCall(request).also { streamCall = it }.execute()
                    if (response.isSuccessful) {
                        _statusFlow.value = ConnectionStatus.CONNECTED
                        backoffMs = 2000L // Reset backoff on successful connection
                        Log.i(TAG, "Connected to Agent Mobile SSE stream")

                        val stream = response.body?.byteStream()
                        if (stream != null) {
                            val reader = BufferedReader(InputStreamReader(stream))
                            var line: String? = null

                            // Loop to read incoming packets line by line
                            while (isRunning && reader.readLine().also { line = it } != null) {
                                // The loop condition already rules out null, but line is a var
                                // captured by the lambda, so it can't be smart-cast; the elvis
                                // gives a non-null local.
                                val currentLine = line ?: continue
                                // Only data fields are handled; event, id and comment lines are
                                // skipped, and each data line is parsed as one complete JSON
                                // object.
                                if (currentLine.startsWith("data:")) {
                                    val jsonStr = currentLine.removePrefix("data:").trim()
                                    if (jsonStr.isNotBlank()) {
                                        try {
                                            handleIncomingMessage(AgentMessage.fromJson(JSONObject(jsonStr)))
                                        } catch (e: Exception) {
                                            Log.e(TAG, "Error parsing SSE payload", e)
                                        }
                                    }
                                }
                            }
                        }
                        // A stream that ended after a good connection starts the next wait at 2000
                        // ms instead of the grown value.
                        backoffMs = 2000L
                    } else {
                        Log.w(TAG, "SSE connection rejected with HTTP ${response.code}")
                    }
                } catch (e: Exception) {
                    // Covers connect failures, a dropped stream and the cancel from onDestroy;
                    // each one falls through to the backoff below.
                    Log.w(TAG, "SSE stream connection lost: ${e.message}")
                } finally {
                    try {
                        response?.close()
                    } catch (e: Exception) {
                    }
                }
                // Set after each attempt whether it succeeded or not, so observers see CONNECTING
                // and DISCONNECTED alternate while retries fail.
                _statusFlow.value = ConnectionStatus.DISCONNECTED

                // Exponential backoff before re-establishing connection
                if (isRunning) {
                    delay(backoffMs)
                    backoffMs = (backoffMs * 1.5).toLong().coerceAtMost(30000L) // Cap at 30 seconds
                }
            }
        }
    }

    /**
     * Posts a notification with interactive actions (Open Link, Copy) and persists the message locally.
     */
    private fun handleIncomingMessage(msg: AgentMessage) {
        // Save message into local store
        MessageStore.addMessage(msg)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Notification ID derived from timestamp
        val notificationId = (msg.timestamp % 100000).toInt()

        // Action intent to launch app
        val launchIntent = PendingIntent.getActivity(
            this,
            notificationId,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, AgentApp.CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("${msg.title} · ${msg.source}")
            .setContentText(if (msg.body.isNotBlank()) msg.body else msg.link)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                if (msg.link.isNotBlank()) "${msg.body}\n\n🔗 ${msg.link}" else msg.body
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(launchIntent)

        // Add "Open Link" button if a target link exists
        if (msg.link.isNotBlank()) {
            val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(msg.link)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            val openLinkPendingIntent = PendingIntent.getActivity(
                this,
                notificationId + 1,
                openLinkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(R.drawable.ic_launcher, "Open Link ➔", openLinkPendingIntent)
        }

        // Add "Copy" button to quickly copy content/links to the clipboard
        val copyTarget = when {
            // Example: body "done" with link "x" copies "done x"; a blank body copies only the
            // link, and if both are blank the blank link is copied.
            msg.link.isNotBlank() && msg.body.isNotBlank() -> "${msg.body} ${msg.link}"
            msg.body.isNotBlank() -> msg.body
            else -> msg.link
        }

        // The copy itself happens in NotificationActionReceiver, which receives this action and
        // the text in "extra_copy_text".
        val copyIntent = Intent(this, NotificationActionReceiver::class.java).apply {
            action = "com.lanlato.agentmobile.ACTION_COPY_TEXT"
            putExtra("extra_copy_text", copyTarget)
        }
        val copyPendingIntent = PendingIntent.getBroadcast(
            this,
            notificationId + 2,
            copyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(R.drawable.ic_launcher, "Copy", copyPendingIntent)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Fetches historical message logs from the REST API so the UI starts fully loaded.
     */
    private fun fetchRecentMessages() {
        serviceScope.launch {
            try {
                val request = Request.Builder()
                    .url(serverUrl + MESSAGES_ENDPOINT)
                    .build()
                val response = okHttpClient.newCall(request).execute()
                val bodyStr = response.body?.string() ?: ""
                // The body has already been read into a string and the status code is still held
                // by the response, so closing here does not affect the checks below.
                response.close()

                if (response.isSuccessful && bodyStr.isNotBlank()) {
                    // The body must be a JSON object with a "messages" array; if the array is
                    // missing, the store is left unchanged.
                    val messagesArray = JSONObject(bodyStr).optJSONArray("messages")
                    if (messagesArray != null) {
                        val list = mutableListOf<AgentMessage>()
                        for (i in 0 until messagesArray.length()) {
                            // A bad entry throws out of the loop before setAll, so the fetch is
                            // dropped and the store keeps its old contents.
                            list.add(AgentMessage.fromJson(messagesArray.getJSONObject(i)))
                        }
                        // Replaces the whole store instead of merging, so messages stored earlier
                        // but absent from the response are dropped.
                        MessageStore.setAll(list)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch initial messages: ${e.message}")
            }
        }
    }
}
