package com.example.priority4go.core.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens the system notification settings for a channel so a user can turn alerts back on
 * or change the sound after they have altered it. An app can never retune a channel's sound
 * or vibration once created (Android locks them) — the user has to do it themselves.
 * Falls back to the app's notification settings, then to the app details page.
 */
fun Context.openChannelSettings(channelId: String) {
    // Ordered from most to least specific; below Android O only the app details page is tried.
    val candidates = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId))
            add(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
        add(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null)),
        )
    }
    for (intent in candidates) {
        val launched = runCatching {
            // NEW_TASK allows starting from a non-activity Context; a throw, such as no matching
            // screen, falls through to the next intent.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        // Stops at the first intent that launches; if every one fails, nothing happens and no
        // error surfaces.
        if (launched) return
    }
}
