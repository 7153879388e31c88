/*
 * Runs CallsScreen on a real CallsViewModel and CallPoller against the seeded backend, at a fixed
 * 891dp screen height. Each test signs in the demo firefighter, composes the screen behind the
 * `shown` flag so it can be removed and added back as the shell does, and starts polling. @After
 * stops the polling. The poller works on the main looper, so `until` advances that looper a second
 * at a time while it waits. `stub` POSTs to /stub/ endpoints to dispatch or close calls mid-test,
 * and the two callbacks record which preplan or list the screen asked to open.
 */
package com.example.priority4go.ui.calls

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.StubBackend
import com.example.priority4go.core.session.SessionStore
import com.example.priority4go.ui.theme.Priority4GoTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Calls tab (J3, J4, the call-card half of J5): CallsScreen on the real CallsViewModel and CallPoller against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class CallsTabTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var vm: CallsViewModel? = null
    private var openedPreplan: Int? = null
    private var openedList = false
    /**
     * This is Compose state, so flipping it removes CallsScreen from the composition or adds it
     * back.
     */
    private var shown by mutableStateOf(true)

    @After fun stopPolling() { vm?.stop() }

    /** Signs the demo firefighter (Station 1, window 30 min, no responses yet) in and shows the Calls tab polling, as the shell does. */
    private fun callsTab(): CallsViewModel {
        StubBackend.reset()
        runBlocking { SessionStore.get(app).login("DEMO2468") }
        val model = CallsViewModel(app).also { vm = it }
        compose.setContent {
            Priority4GoTheme { if (shown) CallsScreen(onOpenPreplans = { openedList = true }, onOpenPreplan = { openedPreplan = it }, viewModel = model) }
        }
        model.start()
        // Tests act on the cards only after the first payload has arrived and a call has been
        // selected.
        until { model.payload.value != null && model.selectedCallId.value != null }
        return model
    }

    /** Runs the main looper, where the poller works, a second of clock at a time. */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); condition() }

    private fun stub(path: String, form: String) = StubBackend.post("stub/$path", form)

    private fun button(label: String) = compose.onNode(hasText(label) and hasClickAction())

    @Test
    fun activeCallsAreCarouselledPolledAndMarkedViewedWhenSelected() {
        val model = callsTab()
        // The local call number comes from its own request after the calls.
        until { model.localCallById.value[1001] != null }
        listOf("Structure Fire", "155 Mill Street, Maple Ridge", "Mill St / Elm Ave", "E1", "24-004512").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The first card settles as the selection and is marked viewed; swiping to the second marks it too.
        until { model.payload.value?.unviewedCount == 1 }

        compose.onRoot().performTouchInput { swipeLeft() }
        until { model.payload.value?.unviewedCount == 0 }
        compose.onNodeWithText("4120 Side Road 10, Maple Ridge").assertExists()

        // The dispatch adds a third active call; the form is sent exactly as written.
        stub("dispatch", "address=9 King Street&incident_type=Vehicle Fire")
        until { model.payload.value?.activeCalls?.size == 3 }
        // The new call goes in before the card in view, which stays in view and selected.
        compose.waitForIdle()
        // Two more seconds on the looper let the carousel settle after the insertion before the
        // card is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1002, model.selectedCallId.value)
        compose.onNodeWithText("4120 Side Road 10, Maple Ridge").assertIsDisplayed()
        // Re-tapping Calls, once the new call is in the carousel, jumps to it.
        model.jumpToNewest()
        until { compose.onAllNodes(hasText("9 King Street")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun comingBackToTheTabShowsTheCallSelectedBefore() {
        val model = callsTab()
        compose.onRoot().performTouchInput { swipeLeft() }
        until { model.selectedCallId.value == 1002 }
        // The shell composes the Calls tab only while it shows.
        shown = false
        compose.waitForIdle()
        shown = true
        until { compose.onAllNodes(hasText("4120 Side Road 10, Maple Ridge")).fetchSemanticsNodes().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.onNodeWithText("4120 Side Road 10, Maple Ridge").assertIsDisplayed()
        assertEquals(1002, model.selectedCallId.value)
    }

    @Test
    fun respondingSendsTheLocationSwitchingAsksFirstAndARefusalShowsItsMessage() {
        // The permission and a GPS fix are set before sign-in so that Responding has a location to
        // send.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 43.93; longitude = -80.11; time = System.currentTimeMillis()
        })
        val model = callsTab()
        // No poll between the steps below: each refreshes the calls itself.
        model.stop()
        compose.onNodeWithText("No response yet").assertExists()

        button("Responding").performClick()
        // Waits until no submission is pending and call 1001 lists a response with ffNo "900".
        until { model.submittingTypeId.value == null && model.responsesByCall.value[1001].orEmpty().any { it.ffNo == "900" } }
        // Responding needs the location: the stand-in worked out an ETA to the station from it.
        assertNotNull(model.responsesByCall.value[1001]!!.single { it.ffNo == "900" }.etaSeconds)
        compose.onNodeWithText("No response yet").assertDoesNotExist()

        // Switching from a response already given asks first; after confirming, call 1001 records
        // response type 2.
        button("To Scene").performClick()
        compose.onNodeWithText("Switch response?").assertExists()
        compose.onNodeWithText("Switch to To Scene").performClick()
        until { model.submittingTypeId.value == null && model.myResponseByCall.value[1001] == 2 }

        // Once the call is closed on the server, the Delayed switch is refused. The dialog shows
        // the server's message and response type 2 stays.
        stub("close", "call_id=1001")
        button("Delayed").performClick()
        compose.onNodeWithText("Switch to Delayed").performClick()
        until { model.submitError.value != null }
        compose.onNodeWithText("That call is closed.").assertExists()
        compose.onNodeWithText("OK").performClick()
        // With polling stopped, only this refresh picks up the closed call and shuts the response
        // window.
        runBlocking { model.refresh() }
        until { !model.responseWindowOpen.value }
        compose.onNodeWithText("Response window closed").assertExists()
        assertEquals(2, model.myResponseByCall.value[1001])
    }

    @Test
    fun aCallAtAPreplansAddressOpensItAndOtherwiseTheNearbyCountOpensTheList() {
        val model = callsTab()
        // Banners load after the calls. Call 1001's address matches preplan 501, so its banner
        // opens that plan directly.
        until { model.preplanBanners.value.containsKey(1001) }
        compose.onNodeWithText("Preplan on file: Maple Ridge Community Centre").performClick()
        assertEquals(501, openedPreplan)

        compose.onRoot().performTouchInput { swipeLeft() }
        until { model.preplanBanners.value.containsKey(1002) }
        // Call 1002 has no preplan at its address but one nearby, so its banner opens the preplan
        // list instead.
        until { compose.onAllNodes(hasText("1 preplan near this address")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("1 preplan near this address").performClick()
        assertEquals(true, openedList)
    }
}
