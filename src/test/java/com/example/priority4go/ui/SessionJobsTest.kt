/*
 * Launches MainActivity against the seeded backend and drives the sign-in screen through its
 * single text field and its "Sign in" button. Every check waits up to ten seconds for a text to
 * appear. The tests cover code validation and the demo path, the family viewer's status screen and
 * theme switch, and restore after a simulated process restart. They also cover sign-out by the
 * user and a forced return to sign-in once the server ends the session and the next family poll
 * runs.
 */
package com.example.priority4go.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.MainActivity
import com.example.priority4go.StubBackend
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.ui.family.FamilyViewModel
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 sign-in, J2 restore / sign out / lost session, J25 family viewer: MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun stub() = StubBackend.reset()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * The match is on a substring, so a message counts even inside a longer text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    /**
     * Requiring a click action tells the button apart from any other "Sign in" text.
     */
    private val signInButton = hasText("Sign in") and hasClickAction()

    private fun signIn(code: String) {
        // The screen has one editable field; replacement drops any code typed before.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNode(signInButton).performClick()
    }

    @Test
    fun j1SignInChecksTheCodeAndShowsTheServersMessage() {
        launch()
        waitFor("Access code")
        signIn("ABC1")
        waitFor("Access code must be exactly 8 characters.")
        signIn("ZZZZ9999")
        waitFor("Invalid access code.")
        compose.onNodeWithText("Try the demo").performClick()
        // The demo sign-in is done once the Sign in button is gone, and the earlier error must not
        // be carried onto the next screen.
        compose.waitUntil(10_000) { compose.onAllNodes(signInButton).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Invalid access code.").assertDoesNotExist()
    }

    @Test
    fun j25FamilyViewerShowsTheFirefightersStatus() {
        launch()
        waitFor("Access code")
        signIn(FAMILY_CODE)
        waitFor("Last response")
        compose.onNodeWithText("Responding").assertExists()
        compose.onNodeWithText("RECENT RESPONSES").assertExists()
        compose.onNodeWithText("Auto").performClick()
        compose.onNodeWithText("Dark").performClick()
        waitFor("Dark")
    }

    @Test
    fun j2RestoreAtStartSignOutAndLostSession() {
        // use closes the first activity. dropSingletons then makes the next launch behave like a
        // new process, which has to restore the saved session by itself.
        launch().use {
            waitFor("Access code")
            signIn(FAMILY_CODE)
            waitFor("Last response")
        }
        StubBackend.dropSingletons()
        launch()
        waitFor("Last response")
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Access code")

        signIn(FAMILY_CODE)
        waitFor("Last response")
        endServerSession()
        // Advancing the Compose clock by one poll interval runs the family poll, which finds the
        // session gone and returns to sign-in.
        compose.mainClock.advanceTimeBy(FamilyViewModel.POLL_MILLIS)
        waitFor("Access code")
    }

    /** The server drops the app's session, as when the family code is replaced. */
    private fun endServerSession() {
        // Sending the app's own cookie makes the logout end this session; the endpoint answers
        // with a 302.
        val cookie = P4Client.get(ApplicationProvider.getApplicationContext()).sessionCookieHeader()
        StubBackend.post("response/logout.php", "", cookie, expect = 302).disconnect()
    }

    private companion object {
        /** The stand-in's family code for firefighter 102, who responded minutes ago. */
        const val FAMILY_CODE = "FAMY5520"
    }
}
