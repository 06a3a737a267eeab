package com.lanlato.agentmobile.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray

object MessageStore {
    private const val PREFS_NAME = "agent_mobile_prefs"
    private const val KEY_MESSAGES = "cached_messages"

    /**
     * Null until init. Until then the prefs?. calls do nothing, so messages live only in the flow.
     */
    private var prefs: SharedPreferences? = null

    private val _messagesFlow = MutableStateFlow<List<AgentMessage>>(emptyList())
    val messagesFlow: StateFlow<List<AgentMessage>> = _messagesFlow.asStateFlow()

    fun init(context: Context) {
        // Only the first call loads from disk. Later calls leave messages added since then in
        // place.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            loadFromDisk()
        }
    }

    private fun loadFromDisk() {
        prefs?.getString(KEY_MESSAGES, null)?.let { cached ->
            try {
                val array = JSONArray(cached)
                val list = mutableListOf<AgentMessage>()
                for (i in 0 until array.length()) {
                    list.add(AgentMessage.fromJson(array.getJSONObject(i)))
                }
                _messagesFlow.value = list
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun addMessage(msg: AgentMessage) {
        val current = _messagesFlow.value.toMutableList()
        
        // Replace an existing message with the same ID
        val existingIndex = current.indexOfFirst { it.id == msg.id }
        // A replaced message keeps its position, so an update does not move it to the top.
        if (existingIndex >= 0) {
            current[existingIndex] = msg
        } else {
            current.add(0, msg) // Latest at top
        }

        // Limit to 100 messages
        val trimmed = current.take(100)
        _messagesFlow.value = trimmed
        saveToDisk(trimmed)
    }

    fun setAll(list: List<AgentMessage>) {
        // Order by timestamp desc
        val sorted = list.sortedByDescending { it.timestamp }.take(100)
        _messagesFlow.value = sorted
        saveToDisk(sorted)
    }

    fun clear() {
        _messagesFlow.value = emptyList()
        prefs?.edit()?.remove(KEY_MESSAGES)?.apply()
    }

    private fun saveToDisk(list: List<AgentMessage>) {
        try {
            val array = JSONArray()
            list.forEach { array.put(it.toJson()) }
            // apply writes asynchronously. The flow is already updated, so readers see the change
            // first.
            prefs?.edit()?.putString(KEY_MESSAGES, array.toString())?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
