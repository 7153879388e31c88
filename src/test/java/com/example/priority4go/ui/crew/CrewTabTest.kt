/*
 * Drives the crew screens through Compose UI tests under Robolectric. Each test resets
 * StubBackend, signs in through SessionStore, builds a real view model and sets its screen as
 * content, then waits on the view model's state before asserting on visible text. The view models
 * finish their work on the main looper, which Robolectric leaves paused, so every wait goes
 * through until, which idles that looper before each check. mySchedule is shared setup that opens
 * the schedule editor with Monday already picked, so the tests that use it start from an open
 * editor.
 */
package com.example.priority4go.ui.crew

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.StubBackend
import com.example.priority4go.core.session.SessionStore
import com.example.priority4go.ui.calls.CallsViewModel
import com.example.priority4go.ui.components.Mdi
import com.example.priority4go.ui.theme.Priority4GoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Crew tab (J6, J7 and the Crew tab's responders): the crew screens on their real view models against the stand-in. */
@RunWith(RobolectricTestRunner::class)
// Height only: a width qualifier makes a text field inside a dialog never idle (robolectric/robolectric#8460).
@Config(qualifiers = "h891dp")
class CrewTabTest {
    /**
     * Hosts the content that each test sets with setContent, which this rule allows only once per
     * test.
     */
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Signs in as the seeded Demo Firefighter (Station 1, no schedule blocks of his own). */
    private fun signIn() {
        // Resetting before login gives every test the same seeded roster and calls, whatever an
        // earlier test changed.
        StubBackend.reset()
        // runBlocking makes the login finish before any view model is built, so their first loads
        // already run inside the session.
        runBlocking { SessionStore.get(app).login("DEMO2468") }
    }

    /** The view models resume on the main looper, which Robolectric runs only when asked. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Shows MyScheduleScreen, waits for its first load, then taps the plus glyph to open the
     * editor and M to pick Monday; it returns the view model so tests can wait on its schedule
     * state.
     */
    private fun mySchedule(): AvailabilityViewModel {
        signIn()
        val vm = AvailabilityViewModel(app)
        compose.setContent { Priority4GoTheme { MyScheduleScreen(onBack = {}, viewModel = vm) } }
        until { vm.schedule.value.loaded }
        compose.onNodeWithText(Mdi.glyph("mdi-plus")).performClick()
        compose.onNodeWithText("M").performClick()
        return vm
    }

    @Test
    fun rosterForTheCallListsTheCrewAndTheAvailableFilterNarrowsIt() {
        signIn()
        val vm = AvailabilityViewModel(app)
        var scheduleOpened = false
        compose.setContent {
            Priority4GoTheme { AvailabilityScreen(callId = 1001, onBack = {}, onOpenMySchedule = { scheduleOpened = true }, viewModel = vm) }
        }
        // The roster loads asynchronously, so nothing is asserted until loaded is set; the node
        // with both All and 5 is the chip counting the whole crew.
        until { vm.roster.value.loaded }
        compose.onNodeWithText("At call time (", substring = true).assertExists()
        compose.onNode(hasText("All") and hasText("5")).assertExists()
        // Tom Becker's seeded vacation runs from yesterday to two days ahead.
        listOf("Dana Whitfield", "Tom Becker", "Vacation", "Station 2").forEach { compose.onNodeWithText(it).assertExists() }

        // hasClickAction picks the filter chip rather than other text reading Available; after it
        // Tom Becker, on vacation, drops out while the All count stays at 5.
        compose.onNode(hasText("Available") and hasClickAction()).performClick()
        compose.onNodeWithText("Tom Becker").assertDoesNotExist()
        compose.onNodeWithText("Dana Whitfield").assertExists()
        compose.onNode(hasText("All") and hasText("5")).assertExists()

        // Switching to Now reloads the roster for the present moment, which removes the
        // at-call-time label.
        compose.onNodeWithText("Now").performClick()
        until { vm.roster.value.atLabel == "Now" }
        compose.onNodeWithText("At call time (", substring = true).assertDoesNotExist()
        compose.onNodeWithText("My Schedule").performClick()
        assertTrue(scheduleOpened)
    }

    @Test
    fun weeklyBlockForTwoDaysIsAddedAndDeletedOnlyAfterConfirming() {
        val vm = mySchedule()
        // Monday was already picked in mySchedule, so tapping W adds Wednesday and gives the Mon
        // Wed block.
        compose.onNodeWithText("W").performClick()
        compose.onNodeWithText("Save").performClick()
        until { vm.schedule.value.blocks.isNotEmpty() }
        // A successful save closes the editor, so its title is gone.
        compose.onNodeWithText("Add availability").assertDoesNotExist()
        compose.onNodeWithText("Weekly · Mon Wed · 18:00–06:00").assertExists()

        // The close glyph only asks: Cancel leaves the block in place, and the block goes only
        // after Delete is pressed.
        compose.onNodeWithText(Mdi.glyph("mdi-close")).performClick()
        compose.onNodeWithText("Delete this block?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Weekly · Mon Wed · 18:00–06:00").assertExists()

        compose.onNodeWithText(Mdi.glyph("mdi-close")).performClick()
        compose.onNodeWithText("Delete").performClick()
        until { vm.schedule.value.blocks.isEmpty() }
        compose.onNodeWithText("Weekly · Mon Wed · 18:00–06:00").assertDoesNotExist()
        compose.onNodeWithText("No standing availability", substring = true).assertExists()
    }

    @Test
    fun aRefusedSaveShowsTheServersMessageAndKeepsTheEditorOpen() {
        val vm = mySchedule()
        // 7pm is not in HH:mm form, so the save is refused and the refusal comes back as the
        // schedule error.
        compose.onNodeWithText("18:00").performTextReplacement("7pm")
        compose.onNodeWithText("Save").performClick()
        until { vm.schedule.value.error != null }
        compose.onNodeWithText("Times must be HH:mm.").assertExists()
        // The editor title still showing proves the editor stayed open after the refusal.
        compose.onNodeWithText("Add availability").assertExists()
    }

    @Test
    fun crewTabListsTheSelectedCallsRespondersWithNamesAndEtas() {
        signIn()
        val calls = CallsViewModel(app)
        // The calls payload is loaded before the screen is set, so the assertions below need no
        // wait on the view model.
        runBlocking { calls.refresh() }
        var opened = false
        compose.setContent { Priority4GoTheme { CrewScreen(onOpenAvailability = { opened = true }, viewModel = calls) } }
        // Names come from the roster, ETAs from the call's responses (240 s to the station, 420 s to the scene).
        listOf("3 responded", "Marcus Lee", "Responding", "4 min", "Priya Nair", "To Scene", "7 min", "Tom Becker", "Unavailable")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The link leaves through onOpenAvailability; the flag proves the callback fired.
        compose.onNodeWithText("Crew availability").performClick()
        assertTrue(opened)
    }
}
