package com.example.priority4go.core.network

import com.example.priority4go.core.model.UserRole
import okhttp3.FormBody
import okhttp3.Request

/**
 * Blocking login exchange:
 *   - POST form-encoded `access_code`;
 *   - classify `3xx` + `Location` as success (`UserRole::fromRedirectPath`);
 *   - otherwise scan the body for a [KNOWN_LOGIN_ERRORS] substring.
 */
fun loginBlocking(accessCode: String, client: P4Client): LoginResult {
    val url = P4Client.BASE_URL.newBuilder()
        .addPathSegment("login.php")
        .build()

    val body = FormBody.Builder()
        .add("access_code", accessCode)
        .build()

    val request = Request.Builder()
        .url(url)
        .post(body)
        .build()

    // The 3xx check depends on this client returning redirects instead of following them. I/O
    // errors from execute propagate to the caller.
    client.noRedirectClient.newCall(request).execute().use { response ->
        val location = response.header("Location")
        val code = response.code

        // A redirect with a target means the code was accepted.
        if (code in 300..399 && !location.isNullOrBlank()) {
            return LoginResult.Success(UserRole.fromRedirectPath(location))
        }

        val bodyString = response.body.string()
        // The first match in list order wins. With no match, the generic message is used.
        val message = P4Client.KNOWN_LOGIN_ERRORS.firstOrNull { bodyString.contains(it) }
            ?: "Sign-in failed. Please try again."
        return LoginResult.Failure(message)
    }
}
