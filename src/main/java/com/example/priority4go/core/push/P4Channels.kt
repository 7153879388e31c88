package com.example.priority4go.core.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.example.priority4go.R

/**
 * Android notification channels. Priority is fixed per channel by the OS — an app cannot push
 * a notification to a louder level than its channel at runtime. So the design is: one
 * high-importance channel for dispatches, one for chat, one silent for data. A channel's
 * importance, sound and vibration can't be changed by the app once it is created.
 */
object P4Channels {
    const val DISPATCH = "p4_dispatch"   // incident notifications — high importance, alarm sound
    const val CHAT = "p4_chat"           // messages — default importance
    const val SILENT = "p4_silent"       // background/badge sync — min importance, no sound

    fun ensure(context: Context) {
        // Channels exist only from Android O, so earlier versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Editing importance, sound or vibration below won't reach existing installs, because an
        // already-created channel keeps its settings.
        val dispatch = NotificationChannel(DISPATCH, "Fire Calls", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Dispatch alerts. Keep this on."
            // USAGE_ALARM plays the sound on the alarm stream instead of the notification stream.
            setSound(
                raw(context, R.raw.p4_alert),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            // Timings in ms alternate off and on: start at once, buzz 400, pause 200, buzz 400,
            // pause 200, buzz 600.
            vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
            enableLights(true)
            setShowBadge(true)
            // Full notification content is shown on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Creating a channel applies these attributes only when it is new; existing channels
        // keep the user's settings.
        nm.createNotificationChannel(dispatch)

        nm.createNotificationChannel(
            NotificationChannel(CHAT, "Chat Messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Messages from your crew."
                setSound(
                    raw(context, R.raw.p4_chat),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                setShowBadge(true)
            },
        )

        nm.createNotificationChannel(
            NotificationChannel(SILENT, "Background Updates", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Silent badge and count syncing."
                // A null sound leaves this channel silent.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
    }

    /** True if dispatches can bypass Do Not Disturb (user may need to allow it). */
    fun dispatchBypassesDnd(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // A missing channel counts as false; the result reflects the user's current Do Not Disturb
        // setting.
        return nm.getNotificationChannel(DISPATCH)?.canBypassDnd() == true
    }

    /**
     * Builds an android.resource URI from this package name and the numeric resource id.
     */
    private fun raw(context: Context, resId: Int): Uri =
        Uri.parse("android.resource://${context.packageName}/$resId")
}
