/*
 * Exercises the preplan screens on a real PreplanViewModel. show resets StubBackend, logs in with
 * the given code, runs an optional setup step and only then builds the view model and screen, so
 * setup such as a download or a calls refresh is in place before the first load. Waits go through
 * until, which moves the main looper fifty milliseconds forward per check so delayed work like the
 * typing debounce can fire. serverFails clears the session cookies so later requests are refused,
 * which is how tests switch to the offline cache. The last test clears WorkManager's static
 * instances through reflection to get a fresh one.
 */
package com.example.priority4go.ui.preplan

import android.app.Application
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.example.priority4go.StubBackend
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.offline.SyncState
import com.example.priority4go.core.session.SessionStore
import com.example.priority4go.ui.calls.CallsViewModel
import com.example.priority4go.ui.components.Mdi
import com.example.priority4go.ui.theme.Priority4GoTheme
import java.time.Duration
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

/** Preplans tab (J10, J11, J12): PreplansScreen, its detail view and PreplanSyncScreen on the real PreplanViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class PreplanTabTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: PreplanViewModel

    /**
     * initialPreplanId and onInitialConsumed go straight to PreplansScreen for a handed-over
     * preplan; beforeShow runs after login and before the view model exists.
     */
    private fun show(code: String, initialPreplanId: Int? = null, onInitialConsumed: () -> Unit = {}, beforeShow: () -> Unit = {}) {
        StubBackend.reset()
        runBlocking { SessionStore.get(app).login(code) }
        beforeShow()
        vm = PreplanViewModel(app)
        compose.setContent { Priority4GoTheme { PreplansScreen(initialPreplanId, onInitialConsumed, viewModel = vm) } }
    }

    /** Runs the main looper on (the typing debounce is a delay on it) until [condition] holds. */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /**
     * Null until the detail state is Ready; the as? also gives null for every other detail state.
     */
    private fun ready() = vm.detail.value as? PreplanDetailState.Ready

    /** The server refuses every call from here on (the session cookie is gone). */
    private fun serverFails() = P4Client.get(app).clearCookies()

    @Test
    fun textSearchListsThePreplanWhoseDetailShowsItsFieldsAndModesAndComesFromTheCacheOffline() {
        show("DEMO2468")
        compose.onNode(hasSetTextAction()).performTextInput("community")
        // Requiring !usingCache makes sure this result came from the server, so the later cached
        // read proves something new.
        until { vm.state.value.results.map { it.id } == listOf(501) && !vm.state.value.usingCache }
        compose.onNodeWithText(Mdi.glyph("mdi-alert")).assertExists()
        compose.onNodeWithText("Maple Ridge Community Centre").performClick()
        until { ready() != null }
        listOf("Propane cylinders stored in the rear shed.", "Assembly", "Addressable").forEach { compose.onNodeWithText(it).assertExists() }
        // Items of a scrolling list are in the tree only once scrolled into composition, so the
        // detail is scrolled to All Fields before Secure is checked as absent.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("All Fields"))
        // A firefighter may not see this plan's secure data.
        compose.onNodeWithText("Secure").assertDoesNotExist()
        // The Hazards mode swaps the sections: Fire Protection appears and All Fields goes.
        compose.onNodeWithText("Hazards").performClick()
        compose.onNodeWithText("Fire Protection").assertExists()
        compose.onNodeWithText("All Fields").assertDoesNotExist()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Mill Street Hardware, 20 m"))

        // From here every request fails, so reopening the preplan can only be served from what the
        // first open stored.
        serverFails()
        compose.onNodeWithText(Mdi.glyph("mdi-arrow-left")).performClick()
        compose.onNodeWithText("Maple Ridge Community Centre").performClick()
        until { ready()?.fromCache == true }
        listOf("From offline cache", "Assembly").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun radiusSearchAroundTheSelectedCallFallsBackToTheCacheWhenTheServerFails() {
        // Refreshing calls in beforeShow leaves a selected call in place when the view model
        // starts, so the first search is a radius search around it.
        show("DEMO2468", beforeShow = { runBlocking { CallsViewModel(app).refresh() } })
        // Call 1001 at 155 Mill Street: two preplans within the default 300 m.
        until { vm.state.value.results.map { it.id } == listOf(501, 502) }
        compose.onNodeWithText("Within 985 ft of the selected call").assertExists()
        compose.onNodeWithText("From offline cache").assertDoesNotExist()

        serverFails()
        // SetProgress on the slider node sets the radius to 800 directly, and the search that
        // follows runs against the failing server.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(800f) }
        // isSearching being false means the cache fallback has finished, not just started.
        until { vm.state.value.radiusMeters == 800.0 && vm.state.value.usingCache && !vm.state.value.isSearching }
        // The cache returns the same two preplans at 800 m that the server gave at 300 m.
        assertEquals(listOf(501, 502), vm.state.value.results.map { it.id })
        listOf("From offline cache", "Maple Ridge Community Centre", "Mill Street Hardware").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun downloadAllSweepsEveryPreplanWithItsMediaAndClearCacheEmptiesIt() {
        // A firefighter may not use the bulk list, so the prefix sweep finds the preplans.
        show("FIRE2745")
        compose.onNodeWithText(Mdi.glyph("mdi-download")).performClick()
        compose.onNodeWithText("Download All Preplans").performClick()
        // Done alone is not enough; cachedCount must also reach 4 before the summary is checked.
        until { vm.syncState.value is SyncState.Done && vm.cachedCount.value == 4 }
        compose.onNodeWithText("Downloaded 4 preplans", substring = true).assertExists()
        compose.onNodeWithText("3 photos, 2 PDFs on server — 5 new files downloaded").assertExists()
        compose.onNodeWithText("Offline size").assertExists()
        // mediaStats counts what is stored: 3 photos and 2 PDFs, the 5 files the summary reports.
        runBlocking { vm.mediaStats() }.let { assertEquals(3 to 2, it.photoCount to it.pdfCount) }

        compose.onNodeWithText("Clear Offline Cache").performClick()
        // The rows go first; the state returns to Idle once the media files are gone too.
        until { vm.cachedCount.value == 0 && vm.syncState.value == SyncState.Idle }
        // totalBytes at 0 confirms that the media files were removed as well as the rows.
        assertEquals(0L, runBlocking { vm.mediaStats() }.totalBytes)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the photo is decoded and drawn for real
    fun apparatusDownloadOpensTheHandedOverPreplanOfflineWithPhotosAndSecureData() {
        var consumed = false
        // Everything is downloaded while the session still works and then the server is made to
        // fail, so opening preplan 501 can only succeed from the cache.
        show("APPR6159", initialPreplanId = 501, onInitialConsumed = { consumed = true }, beforeShow = {
            runBlocking { com.example.priority4go.core.offline.OfflineStore.get(app).downloadAll() }
            serverFails()
        })
        until { ready() != null }
        // consumed being true shows the screen reported the handed-over id as used.
        assertTrue(consumed)
        compose.onNodeWithText("From offline cache").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Front elevation"))
        // The seeded photo is one colour: rgb(200, 60, 40).
        compose.onNodeWithContentDescription("Front elevation").captureToImage().asAndroidBitmap().let {
            // The centre pixel must match the seeded colour, which shows the cached photo was
            // decoded and drawn.
            assertEquals(android.graphics.Color.rgb(200, 60, 40), it.getPixel(it.width / 2, it.height / 2))
        }
        compose.onNodeWithText("Saved offline").assertExists()
        // The Secure section is present and opens for this code, unlike for the firefighter in the
        // first test.
        compose.onNodeWithText("Secure").performClick()
        compose.onNodeWithText("Alarm panel code 4411. Knox box key #7.").assertExists()
    }

    @Test
    fun weeklySyncSwitchCancelsAndSchedulesThePeriodicWork() {
        StubBackend.reset()
        // A fresh WorkManager for this test's application, set up through Priority4GoApp's configuration.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // Clearing both static instances makes getInstance build a new WorkManager for this
            // test's application instead of reusing one from an earlier test.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        vm = PreplanViewModel(app)
        compose.setContent { Priority4GoTheme { PreplanSyncScreen(onDismiss = {}, viewModel = vm) } }
        // Lists the states of the unique weekly sync work; each check below expects exactly one
        // entry.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("p4.preplan.weekly-sync").get().map { it.state }

        // The switch starts on; the first click turns it off and the second turns it back on,
        // which leaves one enqueued periodic job.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        compose.onNode(isToggleable()).assertIsOff().performClick()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work())
        // Turning it off again cancels that unique work, leaving one CANCELLED entry.
        compose.onNode(isToggleable()).performClick()
        assertEquals(listOf(WorkInfo.State.CANCELLED), work())
    }
}
