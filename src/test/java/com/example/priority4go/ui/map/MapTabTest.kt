/*
 * Drives MapScreen on a real CallsViewModel and MapViewModel after resetting StubBackend and
 * logging in. show builds both view models, lets a test act before they exist, sets the content
 * and only then starts the calls view model, so anything added in beforeStart is part of their
 * first load. The preplan callbacks write into opened, which tests compare with a preplan id or
 * the string list. One test skips the screen, loads two calls back to back on MapViewModel and
 * records every state it emits; the thermal test measures text as it is actually drawn under
 * native graphics.
 */
package com.example.priority4go.ui.map

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.StubBackend
import com.example.priority4go.core.prefs.AppPreferences
import com.example.priority4go.core.session.SessionStore
import com.example.priority4go.ui.calls.CallsViewModel
import com.example.priority4go.ui.calls.PreplanBanner
import com.example.priority4go.ui.components.Mdi
import com.example.priority4go.ui.theme.Priority4GoTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Map tab (J8, J9, the map half of J5): MapScreen on the real CallsViewModel and MapViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@OptIn(ExperimentalTestApi::class)
class MapTabTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var calls: CallsViewModel
    /**
     * Null until a preplan callback fires; then it holds the id given to onOpenPreplan, or the
     * string list when the list is opened.
     */
    private var opened: Any? = null

    /** Signs in as the seeded demo firefighter and shows the Map tab on the newest active call. */
    private fun show(beforeStart: () -> Unit = {}) {
        StubBackend.reset()
        runBlocking { SessionStore.get(app).login("DEMO2468") }
        // Runs after login and before the view models are built, so data it adds is there for
        // their first load.
        beforeStart()
        calls = CallsViewModel(app)
        val map = MapViewModel(app)
        compose.setContent {
            Priority4GoTheme {
                MapScreen(onOpenPreplans = { opened = "list" }, onOpenPreplan = { opened = it }, viewModel = calls, mapViewModel = map)
            }
        }
        calls.start()
    }

    /**
     * Exact text match with a ten second limit.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    @Test
    fun callShowsHydrantsWithNearestInChosenUnitsDetailsAndStreetView() {
        show()
        // Call 1001 at 155 Mill Street: four seeded hydrants within 300 m, the nearest 50.4 m away.
        waitFor("4 hydrants · nearest 165 ft")
        // Imperial units are in use at first: 50.4 m shows as 165 ft (50.4 × 3.2808 ≈ 165.4,
        // rounded), and switching to metric re-renders the summary as 50 m.
        AppPreferences.get(app).setUseImperialUnits(false)
        waitFor("4 hydrants · nearest 50 m")
        compose.onNodeWithText("Structure Fire").assertIsDisplayed()

        compose.onNodeWithText("Street View").performClick()
        waitFor("Call")
        // H-1041 also appears in the marker list behind the dialog, so the match is limited to
        // nodes inside the dialog.
        compose.onNode(hasText("H-1041") and hasAnyAncestor(isDialog())).assertIsDisplayed()
        compose.onNodeWithText(Mdi.glyph("mdi-close-circle")).performClick()
        // Closing Street View removes the dialog together with its Call label.
        compose.waitUntilDoesNotExist(hasText("Call"), 10_000)

        // Tapping a hydrant opens its details, and each seeded value listed below must be on
        // screen.
        compose.onNodeWithText("H-1042").performClick()
        waitFor("Cap stiff")
        listOf("Fair", "70 psi", "2024-05-14").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun preplanBannerOpensTheMatchingPreplanElseTheList() {
        show()
        waitFor("Preplan on file: Maple Ridge Community Centre")
        compose.onNodeWithText("Preplan on file: Maple Ridge Community Centre").performClick()
        // The banner for a direct match hands its preplan id, 501, to onOpenPreplan.
        assertEquals(501, opened)

        // Call 1002 has only a nearby preplan, so its banner opens the list instead.
        calls.select(1002)
        waitFor("1 preplan near this address")
        compose.onNodeWithText("1 preplan near this address").performClick()
        assertEquals("list", opened)
    }

    @Test
    fun aCallChosenWhileTheLastStillLoadsShowsOnlyItsOwnHydrantsAndBanner() {
        StubBackend.reset()
        runBlocking { SessionStore.get(app).login("DEMO2468") }
        // Refreshed synchronously so both active calls are at hand to load straight into
        // MapViewModel, without the screen.
        val active = CallsViewModel(app).run { runBlocking { refresh() }; payload.value!!.activeCalls }
        val map = MapViewModel(app)
        // The two loads are back to back, so the load for 1001 is still running when 1002 is asked
        // for; that race is what this test checks.
        map.load(active.single { it.id == 1001 })
        map.load(active.single { it.id == 1002 })
        // Every state from here on belongs to call 1002: none holds 1001's hydrants or its preplan.
        val seen = mutableListOf<MapUiState>()
        // Unconfined collection records each emitted state as it arrives, including any brief
        // state left from the first load.
        val watch = map.state.onEach { seen += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); map.state.value.banner == PreplanBanner.Nearby(1) }
        // The extra second and a second idle give any late result from the 1001 load time to
        // arrive before the recorded states are checked.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        watch.cancel()
        // H-1041 is one of call 1001's hydrants and a Direct banner would be 1001's preplan, so
        // either one in any recorded state means the first load leaked through.
        assertTrue(seen.none { state -> state.hydrants.any { it.hydrantId == "H-1041" } || state.banner is PreplanBanner.Direct })
        assertEquals(PreplanBanner.Nearby(1), map.state.value.banner)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as drawn
    fun thermalToggleAppearsOnlyAfterDetectionsAndSwitchesTheLayer() {
        // A new call far from every seeded detection becomes the newest, so the map opens on it.
        show { dispatch("address=1+Far+Road&lat=45.5&lng=-75.5") }
        // The far call is now the newest, so the map opens on it and finds no hydrants nearby.
        waitFor("No hydrants within 300 m")
        // The pause lets any late probe result land, so the empty match below shows the toggle
        // really stays hidden with no detections.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasContentDescription("Show thermal layer") or hasContentDescription("Hide thermal layer"))
            .fetchSemanticsNodes().isEmpty())

        // Call 1002 (grass fire): the silent probe finds four detections and offers the toggle; the layer stays off.
        calls.select(1002)
        compose.waitUntilAtLeastOneExists(hasContentDescription("Show thermal layer"), 10_000)
        // The toggle is offered but the layer stays off, so the detection summary is not shown
        // yet.
        compose.onNodeWithText("4 thermal detections", substring = true).assertDoesNotExist()
        compose.onNodeWithContentDescription("Show thermal layer").performClick()
        compose.waitUntilAtLeastOneExists(hasText("4 thermal detections · closest 245 ft", substring = true), 10_000)
        compose.onNodeWithText("4 thermal detections · closest 245 ft", substring = true).assertIsDisplayed()
        // The capsule takes the width the toggle leaves: the count and the closest distance are not cut.
        val layout = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("4 thermal detections", substring = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        // take cuts the text at that index, so an ellipsis or a wrap before ft leaves shown
        // shorter than the expected prefix.
        val shown = layout.single().run { layoutInput.text.text.take(getLineEnd(0, visibleEnd = true)) }
        // shown is passed as the failure message, so a failure prints what was actually visible.
        assertTrue(shown, shown.startsWith("4 thermal detections · closest 245 ft"))

        // Hiding and then showing the layer again proves the toggle switches it both ways.
        compose.onNodeWithContentDescription("Hide thermal layer").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Show thermal layer"), 10_000)
        compose.waitUntilDoesNotExist(hasText("4 thermal detections", substring = true), 10_000)

        compose.onNodeWithContentDescription("Show thermal layer").performClick()
        compose.waitUntilAtLeastOneExists(hasText("4 thermal detections · closest 245 ft", substring = true), 10_000)
    }

    /**
     * Posts a form to StubBackend's dispatch path, which adds a call at the given address and
     * coordinates.
     */
    private fun dispatch(form: String) = StubBackend.post("stub/dispatch", form)
}
