package com.lanlato.agentmobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.lanlato.agentmobile.service.AgentPushService

class AgentApp : Application() {
    
    companion object {
        const val CHANNEL_MESSAGES = "agent_messages"
        const val CHANNEL_SERVICE = "agent_service"
    }

    override fun onCreate() {
        super.onCreate()
        // Channels are created before the service starts because its foreground notification is
        // posted to one of them.
        createNotificationChannels()
        startPushService()
    }

    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channel for actual messages & important alerts
        val messagesChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Agent Messages & Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Real-time alerts and links from Antigravity and Claude"
            enableVibration(true)
            enableLights(true)
            setShowBadge(true)
        }

        // Channel for the background connection service
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE,
            "Agent Sync Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Maintains connection with server for instant push delivery"
            setShowBadge(false)
        }

        // Recreating an existing channel keeps the user's settings for it, so this can run on
        // every launch.
        notificationManager.createNotificationChannel(messagesChannel)
        notificationManager.createNotificationChannel(serviceChannel)
    }

    private fun startPushService() {
        val serviceIntent = Intent(this, AgentPushService::class.java)
        try {
            // Starting from the background can throw on newer Android versions. The error is only
            // logged so the app still launches.
            ContextCompat.startForegroundService(this, serviceIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
