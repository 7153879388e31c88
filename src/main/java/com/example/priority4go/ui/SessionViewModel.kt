/*
 * Exposes the session store's state, login error and progress flags to the UI and runs login and
 * logout on the view model's scope so they are cancelled with it. On creation it restores a saved
 * session and starts push registration from the session state and call payload.
 */
package com.example.priority4go.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.calls.CallPoller
import com.example.priority4go.core.push.PushRegistrar
import com.example.priority4go.core.session.SessionState
import com.example.priority4go.core.session.SessionStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SessionViewModel(application: Application) : AndroidViewModel(application) {

    private val store: SessionStore = SessionStore.get(application)

    val state: StateFlow<SessionState> = store.state
    val loginError = store.loginError
    val isLoggingIn: StateFlow<Boolean> = store.isLoggingIn

    init {
        // The restore is launched, not awaited, so push registration below starts without waiting
        // for it.
        viewModelScope.launch { store.restoreSession() }
        // Keep push registration in sync with the session state.
        PushRegistrar.start(viewModelScope, store.state, CallPoller.get(application).payload)
    }

    fun login(accessCode: String) {
        viewModelScope.launch { store.login(accessCode) }
    }

    fun logout() {
        viewModelScope.launch { store.logout() }
    }

    /**
     * Unlike login and logout, these calls run synchronously on the caller's thread.
     */
    fun handleAuthFailure() = store.handleAuthFailure()
    fun clearLoginError() = store.clearLoginError()
}
