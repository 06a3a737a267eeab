/*
 * Shows the stored agent messages as a list together with the push service's connection status.
 * onCreate initialises MessageStore and then starts two coroutines on uiScope: one feeds
 * MessageStore.messagesFlow into the list adapter and the empty state, the other feeds
 * AgentPushService.statusFlow into the status text. The buttons do no network work themselves.
 * Clear empties the store directly, while Test Push and pull-to-refresh each start
 * AgentPushService with an intent and leave the result to reach the screen through the same flows.
 * onDestroy cancels the scope so that both collectors end with the screen.
 */
package com.lanlato.agentmobile

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanlato.agentmobile.data.AgentMessage
import com.lanlato.agentmobile.data.MessageStore
import com.lanlato.agentmobile.databinding.ActivityMainBinding
import com.lanlato.agentmobile.service.AgentPushService
import com.lanlato.agentmobile.service.AgentPushService.Companion.ConnectionStatus

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /** Collects the store and the connection status while the screen exists. */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs before messagesFlow is collected below, so messages saved earlier are already in
        // the store when the first list arrives, as MessageStoreTest shows for a first init.
        MessageStore.init(applicationContext)

        val adapter = MessagesAdapter(this)
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this)
        binding.recyclerMessages.adapter = adapter

        uiScope.launch {
            MessageStore.messagesFlow.collect { messages ->
                // Back to the top once the list is in, so that a new message shows.
                adapter.submitList(messages) { binding.recyclerMessages.scrollToPosition(0) }
                // The empty state is visible only while the list has no messages, and it is hidden
                // again by the next non-empty emission.
                binding.layoutEmptyState.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        uiScope.launch {
            AgentPushService.statusFlow.collect { status ->
                val (text, color) = when (status) {
                    ConnectionStatus.CONNECTED -> "Connected" to R.color.accent_green
                    ConnectionStatus.CONNECTING -> "Connecting…" to R.color.accent_amber
                    ConnectionStatus.DISCONNECTED -> "Disconnected" to R.color.text_secondary
                }
                binding.txtConnectionStatus.text = text
                // setTextColor takes a colour value, not a resource id, so the id picked above is
                // resolved against this activity's context first.
                binding.txtConnectionStatus.setTextColor(ContextCompat.getColor(this@MainActivity, color))
            }
        }

        // No refresh is needed here: the store's flow emits the empty list, and the collector
        // above then shows the empty state.
        binding.btnClearAll.setOnClickListener { MessageStore.clear() }

        // The service handles the sample as a pushed message: stored and notified.
        binding.btnTestPush.setOnClickListener {
            // The id is built from the current milliseconds, so each tap gives a new id. The store
            // replaces an entry with a known id, so two taps in the same millisecond would give
            // one row.
            val now = System.currentTimeMillis()
            val sample = AgentMessage(
                id = "test_$now",
                title = "Test Push",
                body = "A sample message from Agent Mobile",
                link = "https://example.com",
                source = "Agent Mobile",
                timestamp = now,
                createdAt = ""
            )
            // The message travels as its JSON text in EXTRA_MESSAGE; the service's start command
            // does the storing and the notifying.
            startService(Intent(this, AgentPushService::class.java)
                .putExtra(AgentPushService.EXTRA_MESSAGE, sample.toJson().toString()))
        }

        binding.swipeRefresh.setOnRefreshListener {
            // ACTION_REFRESH makes the service fetch the history again and replace the store with
            // it, as MainActivityTest shows.
            startService(Intent(this, AgentPushService::class.java).setAction(AgentPushService.ACTION_REFRESH))
            // The spinner stops at once instead of waiting for the fetch, which happens in the
            // service; the fresh list arrives later through messagesFlow.
            binding.swipeRefresh.isRefreshing = false
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so that neither collector touches the binding of a
        // destroyed screen.
        uiScope.cancel()
        super.onDestroy()
    }
}
