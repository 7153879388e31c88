/*
 * Registers this device for family push notifications. It requests permission, fetches push info
 * from the server, logs into OneSignal under the derived external id and stores that id. It then
 * posts the current subscription id and adds one observer that re-posts any later non-blank id.
 * The observer field and the preferences file are shared state: the file remembers the last id the
 * server accepted. clear undoes registration by removing the observer, logging out and wiping the
 * file.
 */
package com.example.priority4go.core.family

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.push.P4Push
import com.onesignal.OneSignal
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Family-app push lifecycle.
 *   - request permission
 *   - OneSignal.login(external_id)
 *   - post the player_id to register-family-push.
 */
object FamilyPush {

    private const val PREFS_NAME = "p4.family.push"
    private const val KEY_PLAYER_ID = "player_id"
    private const val KEY_EXTERNAL_ID = "external_id"
    private const val TAG = "FamilyPush"

    /**
     * SupervisorJob keeps one failed post from cancelling later ones, and IO suits the network
     * call made from observer callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Non-null means an observer was already created, so repeat register calls add no second one.
     */
    private var observer: IPushSubscriptionObserver? = null

    suspend fun register(context: Context, client: P4Client) {
        val ctx = context.applicationContext
        P4Push.requestPermission()

        // A thrown error counts the same as a null result: nothing is logged in or posted.
        val pushInfo = runCatching { client.fetchFamilyPushInfo() }.getOrNull()
        if (pushInfo == null) {
            Log.w(TAG, "No push info; not registering")
            return
        }

        // A failed login is only logged, and registration continues.
        runCatching { OneSignal.login(pushInfo.externalId) }
            .onFailure { Log.w(TAG, "login failed", it) }

        prefs(ctx).edit().putString(KEY_EXTERNAL_ID, pushInfo.externalId).apply()

        // May be null before OneSignal assigns an id, so postPlayerId skips it and the observer
        // posts the id once it appears.
        val player = currentPlayerId()
        postPlayerId(ctx, client, player)
        watchSubscription(ctx, client)
    }

    /**
     * Wiping the stored player id makes the next register post the id again, even if it is
     * unchanged.
     */
    fun clear(context: Context) {
        observer?.let {
            runCatching { OneSignal.User.pushSubscription.removeObserver(it) }
        }
        observer = null
        P4Push.logout()
        val ctx = context.applicationContext
        prefs(ctx).edit().clear().apply()
    }

    private fun currentPlayerId(): String? = runCatching {
        OneSignal.User.pushSubscription.id
    }.getOrNull()?.takeIf { it.isNotBlank() }

    private fun watchSubscription(context: Context, client: P4Client) {
        if (observer != null) return
        val watcher = object : IPushSubscriptionObserver {
            override fun onPushSubscriptionChange(state: PushSubscriptionChangedState) {
                val id = state.current.id.takeIf { it.isNotBlank() } ?: return
                scope.launch { postPlayerId(context, client, id) }
            }
        }
        observer = watcher
        runCatching { OneSignal.User.pushSubscription.addObserver(watcher) }
            .onFailure { Log.w(TAG, "observer failed", it) }
    }

    /**
     * Sends the player id to the server only when it differs from the stored one.
     */
    private suspend fun postPlayerId(context: Context, client: P4Client, playerId: String?) {
        // The id is saved only after a successful post, so a failed post is retried on a later
        // call. For example, with "a" stored, "a" is skipped and "b" is posted.
        if (playerId == null) return
        val prefs = prefs(context)
        if (prefs.getString(KEY_PLAYER_ID, null) == playerId) return
        runCatching { client.registerFamilyPush(playerId) }
            .onSuccess { prefs.edit().putString(KEY_PLAYER_ID, playerId).apply() }
            .onFailure { Log.w(TAG, "register-family-push failed", it) }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
