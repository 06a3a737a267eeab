/*
 * Handles the Copy action of a message notification: it copies the text carried in the intent and
 * confirms with a toast. AgentPushServiceTest shows the copied text is the message body and link
 * joined by a space.
 */
package com.lanlato.agentmobile.service

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Receives the "Copy" action of a message notification and puts its text on the clipboard.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != "com.lanlato.agentmobile.ACTION_COPY_TEXT") return
        // Without the text extra the receiver returns before touching the clipboard or showing a
        // toast.
        val text = intent.getStringExtra("extra_copy_text") ?: return

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Agent Message", text))
        Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
    }
}
