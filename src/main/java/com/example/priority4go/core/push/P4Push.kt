package com.example.priority4go.core.push

import android.content.Context
import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android push via OneSignal.
 *
 * Identity is the `agency:ffNo` string, used as the OneSignal external id.
 */
object P4Push {
    private const val TAG = "P4Push"
    private const val APP_ID = "ONESIGNAL_APP_ID"

    /**
     * Holds at most one destination. A newer tap replaces one the UI has not consumed yet, and
     * null means nothing is pending.
     */
    private val _pending = MutableStateFlow<PushDestination?>(null)

    /** A destination parsed from a notification tap, for the UI to consume. */
    val pending: StateFlow<PushDestination?> = _pending.asStateFlow()

    /** Call from Application.onCreate. */
    fun initialize(context: Context) {
        // SDK logging switched off.
        OneSignal.Debug.logLevel = LogLevel.NONE
        // The application context is passed so this object never keeps an Activity alive.
        OneSignal.initWithContext(context.applicationContext, APP_ID)
        P4Channels.ensure(context)
        // The deep-link URL of a tapped notification becomes the pending destination.
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                // A tap whose URL yields no destination leaves any earlier pending value in place.
                PushDestination.fromUrl(event.notification.launchURL)?.let {
                    _pending.value = it
                }
            }
        })
    }

    /** Drop the pending deep link after the UI has acted on it. */
    fun consumePending() {
        _pending.value = null
    }

    /** No-op if agency/ffNo are unknown. */
    fun login(agency: String?, ffNo: String?) {
        val externalId = externalId(agency, ffNo)
        if (externalId == null) {
            Log.w(TAG, "Not registering: agency or ff_no unknown")
            return
        }
        // SDK errors are logged and swallowed, so callers never see a failed login.
        try {
            OneSignal.login(externalId)
        } catch (t: Throwable) {
            Log.w(TAG, "login failed", t)
        }
    }

    /** Logs out of OneSignal and drops any pending deep link. */
    fun logout() {
        try {
            OneSignal.logout()
        } catch (t: Throwable) {
            Log.w(TAG, "logout failed", t)
        }
        // This still runs when the SDK logout throws, so a pending link never survives a logout.
        _pending.value = null
    }

    /** Ask the system for notification permission. Returns whether it was granted. */
    suspend fun requestPermission(): Boolean = try {
        // Any SDK failure is reported as not granted.
        OneSignal.Notifications.requestPermission(false)
    } catch (t: Throwable) {
        false
    }

    /** Whether the system notification permission is currently granted. */
    val hasPermission: Boolean
        get() = try {
            OneSignal.Notifications.permission
        } catch (t: Throwable) {
            false
        }

    /** Whether this device is opted in to receive push (the soft mute toggle). */
    fun isSubscribed(): Boolean = try {
        OneSignal.User.pushSubscription.optedIn
    } catch (t: Throwable) {
        false
    }

    /** Mute/unmute push delivery without losing the subscription. */
    fun setSubscribed(enabled: Boolean) {
        try {
            if (enabled) OneSignal.User.pushSubscription.optIn()
            else OneSignal.User.pushSubscription.optOut()
        } catch (t: Throwable) {
            Log.w(TAG, "opt-in change failed", t)
        }
    }

    /** Derive the identity string, or null if either part is missing. */
    fun externalId(agency: String?, ffNo: String?): String? {
        // Both parts are trimmed. For example, " A1 " and "42 " give "A1:42". A null or blank part
        // gives null.
        val a = agency?.trim().orEmpty()
        val f = ffNo?.trim().orEmpty()
        if (a.isEmpty() || f.isEmpty()) return null
        return "$a:$f"
    }
}
