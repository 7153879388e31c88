package com.example.priority4go.core.push

import androidx.core.app.NotificationCompat
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

/**
 * OneSignal notification service extension:
 * - drops empty payloads before they reach the shade;
 * - routes each notification onto the matching notification channel.
 */
class P4NotificationServiceExtension : INotificationServiceExtension {
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val notification = event.notification

        // 1. Never show a totally empty notification. If both title and body are blank, drop it.
        val title = notification.title
        val body = notification.body
        // Null counts as blank, so only a notification with neither title nor body is dropped.
        val isEmpty = title.isNullOrBlank() && body.isNullOrBlank()
        if (isEmpty) {
            // Returning here skips the channel routing below.
            event.preventDefault()
            return
        }

        // 2. Route by destination. Call pushes, and pushes without a known destination, go to
        // the high-importance dispatch channel; other destinations go to the chat channel.
        val destination = PushDestination.fromUrl(notification.launchURL)
        // A null destination also goes to dispatch, so unknown pushes are never quieter than
        // calls.
        val channelId = when (destination) {
            is PushDestination.CallDetail, null -> P4Channels.DISPATCH
            else -> P4Channels.CHAT
        }
        // The extender sets the channel on the builder used to display this one notification.
        notification.setExtender { builder: NotificationCompat.Builder ->
            builder.setChannelId(channelId)
        }
    }
}
