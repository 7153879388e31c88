package com.example.priority4go.core.push

import android.util.Log
import com.example.priority4go.core.model.CallPayload
import com.example.priority4go.core.session.SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Keeps the device registered with OneSignal for exactly as long as we know who
 * the user is. Watches the session plus the live poll response and calls
 * [P4Push.login] / [P4Push.logout] to match.
 */
object PushRegistrar {
    private const val TAG = "P4Push"

    // Used only to make apply() a no-op when nothing changed.
    private var current: String? = null

    fun start(
        scope: CoroutineScope,
        session: StateFlow<SessionState>,
        payload: StateFlow<CallPayload?>,
    ) {
        scope.launch {
            // This yields null whenever the session is not SignedIn or agency/ffNo is missing, and
            // that ends the registration.
            combine(session, payload) { s, poll ->
                val signedIn = s is SessionState.SignedIn
                if (!signedIn) null else P4Push.externalId(poll?.agency, poll?.meFFNo)
            }.distinctUntilChanged().collect { externalId ->
                apply(externalId)
            }
        }
    }

    private fun apply(externalId: String?) {
        // Because current is object-wide, this also skips repeats across separate start() calls.
        if (externalId == current) return
        // If the first value seen is null, no logout happens, because current starts as null.
        if (externalId == null) {
            P4Push.logout()
            Log.i(TAG, "Unregistered")
        } else {
            // The id is split at the first ':'. For example, "A1:42" gives agency "A1" and ffNo
            // "42".
            P4Push.login(
                agency = externalId.substringBefore(':'),
                ffNo = externalId.substringAfter(':'),
            )
            Log.i(TAG, "Registered as $externalId")
        }
        // This is set even if the SDK call failed inside P4Push, so the same id is not retried.
        current = externalId
    }

    /** Test-only reset between cases. */
    internal fun resetForTest() {
        current = null
    }
}
