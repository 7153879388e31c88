/*
 * Exercises the chat list, conversations, groups and broadcasts by composing ChatScreen or
 * BroadcastSheet on a real ChatViewModel after a real sign-in. signIn reseeds the backend and logs
 * in before it builds the view model, and chatAsMarcus adds the screen and waits for the first
 * load. await idles Compose between checks because view-model work resumes on the main looper.
 * shown ignores text fields, so a typed draft never passes for a sent message. Many checks read
 * the server through P4Client, or post in another user's session through StubBackend, to confirm
 * what the server actually holds.
 */
package com.example.priority4go.ui.chat

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.priority4go.StubBackend
import com.example.priority4go.core.calls.CallPoller
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.session.SessionStore
import com.example.priority4go.ui.components.Mdi
import com.example.priority4go.ui.theme.Priority4GoTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Chat tab (J13–J16): ChatScreen and BroadcastSheet on the real ChatViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTabTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use fetches the client created after the last reset.
     */
    private val client get() = P4Client.get(app)
    /**
     * Null until the screen reports; tests expect true after opening a conversation and false
     * after leaving it.
     */
    private var conversationOpen: Boolean? = null

    private fun signIn(code: String): ChatViewModel {
        StubBackend.reset()
        runBlocking { SessionStore.get(app).login(code) }
        return ChatViewModel(app)
    }

    /** Marcus Lee (FF 102, may create groups); Dana Whitfield is his favourite, Priya Nair wrote to him unread. */
    private fun chatAsMarcus(): ChatViewModel {
        val vm = signIn("FIRE2745")
        compose.setContent { Priority4GoTheme { ChatScreen(viewModel = vm, onConversationOpenChange = { conversationOpen = it }) } }
        vm.start()
        // Assertions on the list only start after the first load.
        await { vm.state.value.isLoaded }
        return vm
    }

    /** View-model work resumes on the main looper, which only idling runs under Robolectric. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Shown as text on screen, not merely typed into a field. */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Finds a row's action by its icon glyph text inside a node whose ancestor carries the row's
     * text.
     */
    private fun rowAction(row: String, icon: String) = compose.onNode(hasText(Mdi.glyph(icon)) and hasAnyAncestor(hasText(row)))

    @Test
    fun listShowsPeopleAndGroupsFiltersAndHidesAndRestores() {
        val vm = chatAsMarcus()
        listOf("Dana Whitfield", "Priya Nair", "Tom Becker", "Station 1 Officers", "2 members").forEach { compose.onNodeWithText(it).assertExists() }

        // Unread keeps the unread direct chat and the group and drops the favourite; Favorites
        // shows the reverse.
        compose.onNodeWithText("Unread").performClick()
        compose.onNodeWithText("Priya Nair").assertExists()
        compose.onNodeWithText("Station 1 Officers").assertExists()
        compose.onNodeWithText("Dana Whitfield").assertDoesNotExist()
        compose.onNodeWithText("Favorites").performClick()
        compose.onNodeWithText("Dana Whitfield").assertExists()
        compose.onNodeWithText("Priya Nair").assertDoesNotExist()

        compose.onNodeWithText("All").performClick()
        compose.onNodeWithText("Search").performTextInput("tom")
        compose.onNodeWithText("Tom Becker").assertExists()
        compose.onNodeWithText("Dana Whitfield").assertDoesNotExist()
        // Search is cleared first, since the filtered list would not contain the row to hide.
        compose.onNode(hasSetTextAction()).performTextReplacement("")

        // Hiding moves the person into a "Hidden chats (n)" section. Restore brings them back, the
        // emptied section disappears and the row offers the hide icon again.
        rowAction("Priya Nair", "mdi-eye-off").performClick()
        await { vm.state.value.hiddenUsers.isNotEmpty() }
        compose.onNodeWithText("Priya Nair").assertDoesNotExist()
        compose.onNodeWithText("Hidden chats (1)").performClick()
        compose.onNodeWithText("Restore").performClick()
        await { vm.state.value.hiddenUsers.isEmpty() }
        compose.onNodeWithText("Hidden chats", substring = true).assertDoesNotExist()
        rowAction("Priya Nair", "mdi-eye-off").assertExists()
    }

    @Test
    fun conversationSendsAMessageThatTheServerHoldsAndRefusesAnEmptyOne() {
        chatAsMarcus()
        compose.onNodeWithText("Priya Nair").performClick()
        await { shown("Can you cover my shift Saturday?") }
        assertEquals(true, conversationOpen)

        // Send stays disabled for an empty draft and for one of spaces only.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNodeWithText("Message").performTextInput("   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Yes, I can.")
        compose.onNodeWithText("Send").assertIsEnabled().performClick()
        await { shown("Yes, I can.") }
        // The read receipt sits under my newest message only.
        compose.onNodeWithText("· Sent", substring = true).assertExists()
        // The server holds the reply in the conversation with "103", sent by "102".
        assertTrue(runBlocking { client.fetchChatMessages("103") }.messages.any { it.senderFFNo == "102" && it.message == "Yes, I can." })

        // The back arrow closes the conversation, shows the list again and reports false.
        compose.onNodeWithText(Mdi.glyph("mdi-arrow-left")).performClick()
        compose.onNodeWithText("Tom Becker").assertExists()
        assertEquals(false, conversationOpen)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // messages measured as drawn
    fun theOtherSidesTypingShowsBelowTheNewestMessageOfALongThread() {
        chatAsMarcus()
        // Priya's own session at the stand-in writes to Marcus, then types.
        val priya = StubBackend.post("response/login.php", "access_code=FIRE3816", expect = 302).getHeaderField("Set-Cookie").substringBefore(';')
        // Twenty messages make the thread long enough that its newest entries are below the
        // visible edge.
        repeat(20) { StubBackend.post("response/api/chat-send-nb.php", "receiver_ff_no=102&message=Update+$it", priya) }
        compose.onNodeWithText("Priya Nair").performClick()
        await { shown("Update 19") }
        // The typing signal is posted toward ffNo 102, the signed-in user.
        StubBackend.post("response/api/chat-typing.php", "ff_no=102", priya)
        // The next poll, 6 s on, finds her typing.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shown("typing…") }
        compose.waitForIdle()
        // Followed into view: not clipped at the list's bottom edge.
        val typing = compose.onNodeWithText("typing…").fetchSemanticsNode()
        // The node's full height equals its visible bounds only if nothing of it is cut off.
        assertEquals(typing.size.height.toFloat(), typing.boundsInRoot.height)
    }

    @Test
    fun groupConversationNamesOtherSendersAndShowsMyMessageAsMine() {
        chatAsMarcus()
        runBlocking { CallPoller.get(app).refresh() } // the poll payload tells who "me" is in groups
        compose.onNodeWithText("Station 1 Officers").performClick()
        await { shown("Budget meeting moved to Thursday.") }
        compose.onNodeWithText("Dana Whitfield").assertExists()
        compose.onNodeWithText("Message").performTextInput("See you there")
        compose.onNodeWithText("Send").performClick()
        await { shown("See you there") }
        // My own message shows without my name or my number.
        compose.onNodeWithText("Marcus Lee").assertDoesNotExist()
        compose.onNodeWithText("FF# 102").assertDoesNotExist()
        // Group 1 on the server holds the message just sent.
        assertTrue(runBlocking { client.fetchGroupMessages(1) }.any { it.message == "See you there" })
    }

    @Test
    fun groupOfTwoMembersIsSavedListedAndDeleted() {
        val vm = chatAsMarcus()
        compose.onNodeWithText("Groups").performClick()
        compose.onNodeWithText("New group", substring = true).performClick()
        // Save stays disabled until there is a name and two members are picked; one pick is not
        // enough.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Group name").performTextInput("Engine Crew")
        compose.onNodeWithText("Priya Nair").performClick()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Tom Becker").performClick()
        compose.onNodeWithText("Save").performClick()
        await { vm.state.value.groups.any { it.name == "Engine Crew" } }
        compose.onNodeWithText("Group name").assertDoesNotExist()
        compose.onNodeWithText("3 members").assertExists() // the two picked and the creator

        // Deleting a group asks for confirmation first.
        rowAction("Engine Crew", "mdi-delete").performClick()
        compose.onNodeWithText("Delete this group?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        await { vm.state.value.groups.none { it.name == "Engine Crew" } }
        compose.onNodeWithText("Engine Crew").assertDoesNotExist()
    }

    @Test
    fun broadcastToAChosenStationReachesOnlyThatStation() {
        val vm = signIn("ADMN4821") // Dana Whitfield, admin at Station 1
        var dismissed = false
        compose.setContent { Priority4GoTheme { BroadcastSheet(viewModel = vm, onDismiss = { dismissed = true }) } }
        // The station choices come from the server, so the test waits for them before tapping.
        await { vm.broadcast.value.allowedStations.isNotEmpty() }
        compose.onNodeWithText("Message").performTextInput("Hose testing at 19:00")
        // The checks below require that, after these two taps, the broadcast reaches 201 and not
        // 102.
        compose.onNodeWithText("Station 2").performClick()
        compose.onNodeWithText("Station 1").performClick()
        compose.onNodeWithText("Send").performClick()
        await { dismissed }

        // A sent broadcast arrives with the "[Broadcast] " prefix.
        val text = "[Broadcast] Hose testing at 19:00"
        assertTrue(runBlocking { client.fetchChatMessages("201") }.messages.any { it.message == text })
        assertFalse(runBlocking { client.fetchChatMessages("102") }.messages.any { it.message == text })
    }

    @Test
    fun refusedSendShowsTheErrorAndKeepsTheDraft() {
        chatAsMarcus()
        compose.onNodeWithText("Tom Becker").performClick()
        val tooLong = "x".repeat(2001) // the server takes up to 2000 characters
        compose.onNodeWithText("Message").performTextInput(tooLong)
        compose.onNodeWithText("Send").performClick()
        await { shown("Message failed to send.") }
        // After the refusal, the draft is still in the field, unchanged.
        compose.onNode(hasSetTextAction() and hasText(tooLong)).assertExists()
    }
}
