/*
 * Keeps the signed-in role in private shared preferences and publishes session state, the login
 * error message and a logging-in flag as state flows. restoreSession turns the cached role into a
 * state by probing a role-specific endpoint, login validates and submits an access code and saves
 * the returned role, and logout and handleAuthFailure drop the saved role and sign out. State
 * starts as Checking, and get hands out one shared instance.
 */
package com.example.priority4go.core.session

import android.content.Context

import androidx.core.content.edit

import com.example.priority4go.core.model.UserRole
import com.example.priority4go.core.network.LoginResult
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Exception

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Auth/session state mirrored to the user's role. This store only persists
 * which role came back from login.
 */
class SessionStore private constructor(context: Context) {

    private val client = P4Client.get(context)
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<SessionState>(SessionState.Checking)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    private val _isLoggingIn = MutableStateFlow(false)
    val isLoggingIn: StateFlow<Boolean> = _isLoggingIn.asStateFlow()

    /**
     * Read from the state flow rather than stored, so it is null in Checking and SignedOut and can
     * never disagree with state.
     */
    val role: UserRole?
        get() = (_state.value as? SessionState.SignedIn)?.role

    /**
     * Probe the server to decide whether the saved session cookie is still good.
     * Falls back to the cached role when the probe fails for other reasons.
     */
    suspend fun restoreSession() {
        val cached = UserRole.fromStorageKey(prefs.getString(KEY_ROLE, null))
        if (cached == null) {
            _state.value = SessionState.SignedOut
            return
        }

        // The FAMILY role probes its own endpoint, and every other role probes the call endpoint.
        val probe = if (cached == UserRole.FAMILY) "api/family-status.php" else "api/get-call.php"

        _state.value = try {
            val json = client.get(probe)
            // Any non-null msg also counts as alive, so a reply with ok false and a message still
            // restores the cached role.
            val alive = json["ok"].bool || !json["msg"].isNull
            if (alive) SessionState.SignedIn(cached) else SessionState.SignedOut
        } catch (e: P4Exception.NotAuthenticated) {
            SessionState.SignedOut
        } catch (e: Exception) {
            // Benefit of the doubt to the cached role.
            SessionState.SignedIn(cached)
        }
    }

    suspend fun login(accessCode: String) {
        // Normalized before the length check, so " ab12cd34 " becomes "AB12CD34" and passes with 8
        // characters.
        val code = accessCode.trim().uppercase()
        if (code.length != ACCESS_CODE_LENGTH) {
            _loginError.value = "Access code must be exactly $ACCESS_CODE_LENGTH characters."
            return
        }
        // Set only after validation, so a code of the wrong length never toggles the loading flag.
        _isLoggingIn.value = true
        _loginError.value = null
        try {
            when (val result = client.login(code)) {
                is LoginResult.Success -> {
                    // The role is saved before the state changes so a later restoreSession can
                    // find it.
                    prefs.edit { putString(KEY_ROLE, result.role.storageKey) }
                    _state.value = SessionState.SignedIn(result.role)
                }
                is LoginResult.Failure -> _loginError.value = result.message
            }
        } catch (e: Exception) {
            // Any exception gets this generic message, including P4Exception subtypes.
            _loginError.value = "Couldn't reach the server. Check your connection and try again."
        } finally {
            // Runs on success, failure and exception alike, so the flag never stays true.
            _isLoggingIn.value = false
        }
    }

    suspend fun logout() {
        // The client call comes first, so if it throws, the saved role and state stay as they
        // were.
        client.logout()
        prefs.edit { remove(KEY_ROLE) }
        _state.value = SessionState.SignedOut
    }

    /** Clears the stored role and cookies after the server rejects the credentials. */
    fun handleAuthFailure() {
        // Local only, with no server call, unlike logout.
        prefs.edit { remove(KEY_ROLE) }
        client.clearCookies()
        _state.value = SessionState.SignedOut
    }

    fun clearLoginError() {
        _loginError.value = null
    }

    companion object {
        const val ACCESS_CODE_LENGTH = 8
        private const val PREFS_NAME = "p4.session"
        private const val KEY_ROLE = "p4.role"

        @Volatile private var instance: SessionStore? = null

        fun get(context: Context): SessionStore =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each creating an
                // instance, and the application context is what gets kept.
                instance ?: SessionStore(context.applicationContext).also { instance = it }
            }
    }
}
