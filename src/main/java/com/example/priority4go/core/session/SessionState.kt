/*
 * Session status seen by the UI: role check in progress, signed out, or signed in with a role.
 */
package com.example.priority4go.core.session

import com.example.priority4go.core.model.UserRole

sealed class SessionState {
    object Checking : SessionState()
    object SignedOut : SessionState()
    data class SignedIn(val role: UserRole) : SessionState()
}
