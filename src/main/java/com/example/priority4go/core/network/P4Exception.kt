package com.example.priority4go.core.network

import java.io.IOException

/** Failures of a backend call, as the client's callers tell them apart. */
sealed class P4Exception(message: String? = null) : IOException(message) {
    /** No valid session: a 401/403, or an answer that is not JSON. */
    class NotAuthenticated : P4Exception("Your session has ended. Please sign in again.")

    /** The server answered with an unsuccessful status. */
    class BadResponse : P4Exception("The server sent an unexpected response.")

    /** The server refused the request with its own message, shown as it is. */
    class Server(message: String) : P4Exception(message)
}
