/*
 * Drives SessionStore, CallPoller and P4Client against the seeded backend inside runBlocking, and
 * each test starts from StubBackend.reset. The checks cover the sign-in messages, restoring a
 * saved session, and the mapping of a 401 or non-JSON answer to NotAuthenticated. They also cover
 * how the response window depends on both the station's setting and the selected call. Singletons
 * are fetched through get(app), so within one test every call shares the same signed-in client.
 */
package com.example.priority4go.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.StubBackend
import com.example.priority4go.core.calls.CallPoller
import com.example.priority4go.core.model.UserRole
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Exception
import com.example.priority4go.core.session.SessionState
import com.example.priority4go.core.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session and call rules through the app's own client against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CoreBackendTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = StubBackend.reset()

    @Test
    fun signInAndPollTheSeededCalls() = runBlocking {
        val session = SessionStore.get(app)
        session.login("abc")
        // "abc" fails the length check; "WRONG123" has the right length, so the server's own
        // message is shown.
        assertEquals("Access code must be exactly 8 characters.", session.loginError.value)
        session.login("WRONG123")
        assertEquals("Invalid access code.", session.loginError.value)
        // The same code, padded with spaces and in lower case, still signs in as a firefighter.
        session.login(" fire2745 ")
        assertEquals(SessionState.SignedIn(UserRole.FIREFIGHTER), session.state.value)
        val poller = CallPoller.get(app)
        poller.refresh()
        assertEquals(listOf(1001, 1002), poller.payload.value!!.activeCalls.map { it.id })
        assertFalse(poller.isOffline.value)
        assertTrue(poller.responseWindowOpen.value)
    }

    @Test
    fun restoreProbesTheSavedSession() = runBlocking {
        // With nothing saved yet, restoring leaves the state signed out.
        SessionStore.get(app).restoreSession()
        assertEquals(SessionState.SignedOut, SessionStore.get(app).state.value)
        SessionStore.get(app).login("DASH7730")
        // The saved cookie is still valid on the server, so the restore signs in again with the
        // saved dashboard role.
        SessionStore.get(app).restoreSession()
        assertEquals(SessionState.SignedIn(UserRole.DASHBOARD), SessionStore.get(app).state.value)
        StubBackend.reset() // the server forgets the session; the app starts anew with its saved role and cookie
        SessionStore.get(app).restoreSession()
        assertEquals(SessionState.SignedOut, SessionStore.get(app).state.value)
    }

    @Test
    fun unauthorizedAndNonJsonAnswersMeanSignedOut() = runBlocking {
        val client = P4Client.get(app)
        // Neither an API path nor login.php may return normally without a session; fail runs only
        // if get returns instead of throwing NotAuthenticated.
        for (path in listOf("api/get-call.php", "login.php")) {
            try {
                client.get(path)
                fail("$path answered")
            } catch (_: P4Exception.NotAuthenticated) {
            }
        }
    }

    @Test
    fun responseWindowFollowsTheStationAndTheCall() = runBlocking {
        SessionStore.get(app).login("ADMN4821")
        val client = P4Client.get(app)
        // Station 1's settings are copied so that each save changes only responseWindowMinutes.
        val station = client.fetchAdminSettings().stations.first { it.station == "Station 1" }
        val poller = CallPoller.get(app)
        poller.select(1001)
        client.saveStationSettings(station.copy(responseWindowMinutes = 5))
        poller.refresh()
        assertFalse(poller.responseWindowOpen.value)
        // For call 1001 a window of 5 minutes closes responses and 0 opens them; call 1003 stays
        // closed at 0, so the window also depends on the call.
        client.saveStationSettings(station.copy(responseWindowMinutes = 0))
        poller.refresh()
        assertTrue(poller.responseWindowOpen.value)
        poller.select(1003)
        poller.refresh()
        assertFalse(poller.responseWindowOpen.value)
    }
}
