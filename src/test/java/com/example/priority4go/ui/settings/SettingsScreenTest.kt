/*
 * Drives the settings screen under Robolectric through Compose test rules, using real
 * AdminViewModel and FamilyNotifyViewModel instances against StubBackend. Each test first calls
 * open, which resets the backend, logs in with an account code and waits for both view models to
 * load. It then clicks through the UI. Results are checked in three places: the view models' state
 * flows, data fetched back through P4Client, and Robolectric shadows for started activities,
 * downloads and toasts. Assertions that depend on network round trips are polled through until
 * rather than checked once.
 */
package com.example.priority4go.ui.settings

import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.StubBackend
import com.example.priority4go.core.model.AccountRole
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.push.P4Channels
import com.example.priority4go.core.session.SessionStore
import com.example.priority4go.ui.components.Mdi
import com.example.priority4go.ui.theme.Priority4GoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Settings (J17–J24): SettingsScreen and its sheets on the real view models against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read through a getter on every use, so each check calls P4Client.get(app) again instead of
     * holding one instance.
     */
    private val client get() = P4Client.get(app)
    private lateinit var admin: AdminViewModel
    private lateinit var family: FamilyNotifyViewModel

    /**
     * Each poll first drains the main looper, so main-thread work queued by the view models runs
     * before the condition is read. The wait gives up after 10,000 ms and fails the test.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Must run before any clicks, because it sets the content and assigns the lateinit view
     * models. Calling it twice in one test would call setContent again on the same rule.
     */
    private fun open(code: String) {
        StubBackend.reset()
        runBlocking { SessionStore.get(app).login(code) }
        admin = AdminViewModel(app)
        family = FamilyNotifyViewModel(app)
        compose.setContent { Priority4GoTheme { SettingsScreen(onBack = {}, onSignOut = {}, admin = admin, family = family) } }
        // Waits for three things: admin settings loaded, no admin request in flight, and a family
        // state present. Without this, the first click could land on a list that is still loading.
        until { admin.settings.value != null && !admin.busy.value && family.ui.value.state != null }
    }

    /**
     * Scrolls first, so that items below the fold of the fixed h891dp screen can be reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Indexes every editable text field in tree order. Field 0 is the first field of the open
     * form, 1 the second, and so on.
     */
    private fun type(text: String, field: Int = 0) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    @Test
    fun aPreferenceIsPulledSavedLocallyAndPushed() {
        open("DEMO2468")
        // Nothing was chosen on this device: the zone shown is the one pulled from the stand-in.
        until { compose.onAllNodesWithText("Eastern (ET)").fetchSemanticsNodes().isNotEmpty() }
        click("Eastern (ET)")
        compose.onNodeWithText("Pacific (PT)").performClick()
        // Checked at once, with no wait: the local preference is in place as soon as the click
        // returns. The push to the backend is only polled on the next line.
        assertEquals("America/Vancouver", app.getSharedPreferences("p4.prefs", 0).getString("p4.timezone", null))
        until { runBlocking { client.get("api/get-prefs.php") }["prefs"]["timezone"].getString() == "America/Vancouver" }
    }

    @Test
    fun notificationsShowTheDoNotDisturbStateAndOpenAChannelsSettings() {
        P4Channels.ensure(app)
        // Set before open, so the screen reads a channel that already bypasses Do Not Disturb when
        // it first composes.
        app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(P4Channels.DISPATCH).setBypassDnd(true)
        open("DEMO2468")
        compose.onNodeWithText("Calls break through").performScrollTo()
        click("Chat Messages")
        // Taken from the shadow application's queue of started activities, so no real system
        // settings screen is opened.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(P4Channels.CHAT, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun aStationsResponseWindowIsSavedAtTheStandIn() {
        open("ADMN4821")
        click("Stations")
        // The list refreshes as it opens; its pickers are disabled until that is done.
        until { compose.onAllNodesWithText("Response Window").fetchSemanticsNodes().size == 2 && !admin.busy.value }
        compose.onNodeWithText("1 hour").performClick()
        compose.onNodeWithText("45 min").performClick()
        // Polls the backend, not the UI: this confirms the 45-minute window was saved for Station
        // 2.
        until { runBlocking { client.fetchAdminSettings() }.stations.first { it.station == "Station 2" }.responseWindowMinutes == 45 }
        // Exactly one "45 min" node must remain, so the picker's options are no longer showing
        // alongside the chosen value.
        until { compose.onAllNodesWithText("45 min").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun addingAMemberShowsTheIssuedCodeAndARoleChangeAsksFirst() {
        open("ADMN4821")
        click("Add Account")
        type("105")
        type("Ava", 1)
        type("Stone", 2)
        compose.onNodeWithText("Add").performClick()
        until { admin.revealed.value != null }
        // The issued code is read back from the view model and must then be visible as text.
        compose.onNodeWithText(admin.revealed.value!!.code).assertExists()
        compose.onNodeWithText("Done").performClick()
        // The count of 9 includes the member just added. Waiting until the view model is no longer
        // busy keeps the next click off a list that is still refreshing.
        until { admin.accounts.value.size == 9 && !admin.busy.value }

        // Several "User" labels can appear on screen. Restricting the match to the row under "Ava
        // Stone" selects her role picker.
        compose.onNode(hasText("User") and hasAnyAncestor(hasText("Ava Stone"))).performScrollTo().performClick()
        // Matching only inside a popup separates the menu's "Admin" item from any other "Admin"
        // text on the screen.
        compose.onNode(hasText("Admin") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Ava Stone becomes Admin.").assertExists()
        // While the confirmation is showing, the backend still holds USER. The role changes only
        // after "Change" is pressed.
        assertEquals(AccountRole.USER, runBlocking { client.fetchAccounts() }.first { it.ffNo == "105" }.role)
        compose.onNodeWithText("Change").performClick()
        until { runBlocking { client.fetchAccounts() }.first { it.ffNo == "105" }.role == AccountRole.ADMIN }
    }

    @Test
    fun aReservedLabelIsRefusedAndANewScenePickTakesTheModeOver() {
        open("ADMN4821")
        click("Add Button")
        type("available")
        compose.onNodeWithText("'available' is reserved. Edit the existing button instead.").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()

        // Replacing the text, rather than appending to it, clears the reserved label before the
        // valid one is entered.
        compose.onNode(hasSetTextAction()).performTextReplacement("Standby")
        compose.onNode(hasText("Scene") and isSelectable()).performScrollTo().performClick()
        compose.onNodeWithText("'To Scene' has this mode now; saving moves it here.").assertExists()
        compose.onNodeWithText("Save").performClick()
        // Maps each label to its GPS mode. After saving, "Standby" must hold mode 2 and "To Scene"
        // must have dropped to 0.
        until { runBlocking { client.fetchResponseTypes() }.associate { it.label to it.gpsMode }.let { it["Standby"] == 2 && it["To Scene"] == 0 } }
    }

    @Test
    fun exportHandsTheLinkWithTheSessionCookieToTheDownloadManager() {
        open("ADMN4821")
        click("Export Calls")
        compose.onNodeWithText("Export last 30 days").performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        until { downloads.requestCount == 1 }
        // The shadow's request ids run on across tests; the last one issued is this export's.
        val request = shadowOf(downloads.getRequest(ReflectionHelpers.getStaticField<Long>(ShadowDownloadManager::class.java, "queueCounter")))
        assertTrue(request.uri.toString().contains("/response/exports/"))
        // The download request must carry a Cookie header containing P4SESSID=.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("P4SESSID=") })
    }

    @Test
    fun contactSupportSendsTheMessage() {
        open("ADMN4821")
        click("Contact Support")
        type("Pager")
        type("Alerts arrive late.", 1)
        compose.onNodeWithText("Send").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Message sent." }
    }

    @Test
    fun enablingNotifyOthersShowsTheCodeUntilSignOut() {
        open("FIRE3816")
        click("Turn On")
        type("Alex")
        compose.onNodeWithText("Get Code").performClick()
        // The test needs both the code and the enabled flag before the code can be looked up on
        // screen.
        until { family.ui.value.code != null && family.ui.value.state?.enabled == true }
        compose.onNodeWithText("Code for Alex").performScrollTo()
        compose.onNodeWithText(family.ui.value.code!!.code).assertExists()

        // The next account on this device sees only its own Notify Others.
        click("Sign Out")
        runBlocking { SessionStore.get(app).login("FIRE5092") }
        // The same view model is kept across the sign-out, so it is refreshed by hand to load the
        // second account's state.
        family.refresh()
        until { family.ui.value.state != null }
        compose.onNodeWithText("Code for Alex").assertDoesNotExist()
        compose.onNodeWithText("Turn On").assertExists()
    }

    @Test
    fun aFourthContactIsRefusedAndRemovingAsksFirst() {
        open("FIRE2745")
        listOf("Bo", "Cy").forEachIndexed { i, name ->
            click("Add Contact")
            type(name)
            compose.onNodeWithText("Get Code").performClick()
            // The account starts with one contact. After adding Bo the list holds 2, and after Cy
            // it holds 3.
            until { family.ui.value.state?.contacts?.size == i + 2 && !family.ui.value.busy }
        }
        // With three contacts in place, the add button disappears and the limit message appears
        // instead.
        compose.onNodeWithText("Add Contact").assertDoesNotExist()
        compose.onNodeWithText("Up to 3 contacts.").assertExists()

        // The first delete glyph on screen belongs to Bo, as the prompt asserted next shows.
        compose.onAllNodesWithText(Mdi.glyph("mdi-delete"))[0].performScrollTo().performClick()
        compose.onNodeWithText("Remove Bo?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling removes nothing; all three contacts remain.
        assertEquals(3, family.ui.value.state?.contacts?.size)
        compose.onAllNodesWithText(Mdi.glyph("mdi-delete"))[0].performClick()
        compose.onNodeWithText("Remove").performClick()
        // After the removal, only the original contact and Cy remain, in that order.
        until { family.ui.value.state?.contacts?.map { it.displayName } == listOf("Jordan (spouse)", "Cy") }
    }
}
