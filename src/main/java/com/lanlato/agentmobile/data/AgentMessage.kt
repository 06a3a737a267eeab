package com.lanlato.agentmobile.data

import org.json.JSONObject

data class AgentMessage(
    val id: String,
    val title: String,
    val body: String,
    val link: String,
    val source: String,
    val timestamp: Long,
    val createdAt: String
) {
    /**
     * Key names must match fromJson, including snake_case created_at, or cached messages lose
     * fields on reload.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("body", body)
            put("link", link)
            put("source", source)
            put("timestamp", timestamp)
            put("created_at", createdAt)
        }
    }

    companion object {
        /**
         * Missing keys fall back to defaults. A missing timestamp becomes the current time, so
         * that message sorts as newest.
         */
        fun fromJson(json: JSONObject): AgentMessage {
            return AgentMessage(
                id = json.optString("id", "msg_${System.currentTimeMillis()}"),
                title = json.optString("title", "Agent Message"),
                body = json.optString("body", ""),
                link = json.optString("link", ""),
                source = json.optString("source", "Agent"),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
                createdAt = json.optString("created_at", "")
            )
        }
    }
}
