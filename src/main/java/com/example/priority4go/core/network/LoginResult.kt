package com.example.priority4go.core.network

import com.example.priority4go.core.model.UserRole

/**
 * The classified outcome of a login attempt.
 */
sealed class LoginResult {
    /** A session was established; [role] is derived from the redirect target. */
    data class Success(val role: UserRole) : LoginResult()

    /**
     * The code was rejected. [message] is user-facing text.
     */
    data class Failure(val message: String) : LoginResult()
}
