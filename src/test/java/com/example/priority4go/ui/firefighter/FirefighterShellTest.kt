/*
 * Launches MainActivity and walks the whole app through its visible text, and every wait idles the
 * main looper before it looks for a node. The @Before step resets StubBackend and records resetAt
 * right after it, and the time zone test rebuilds the expected call time from that moment. signIn
 * types the access code into the only text field and waits for the first call's address. Pushes
 * are exercised without a device: receive hands P4NotificationServiceExtension reflective proxies
 * of the OneSignal event and notification, and tapPush writes a destination straight into P4Push's
 * private pending flow.
 */
package com.example.priority4go.ui.firefighter

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.priority4go.MainActivity
import com.example.priority4go.StubBackend
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.push.P4Channels
import com.example.priority4go.core.push.P4NotificationServiceExtension
import com.example.priority4go.core.push.P4Push
import com.example.priority4go.core.push.PushDestination
import com.example.priority4go.ui.components.Mdi
import com.onesignal.notifications.IDisplayableMutableNotification
import com.onesignal.notifications.INotificationReceivedEvent
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The whole app from MainActivity: a firefighter's path through the shell, and pushes received and tapped (J18). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class FirefighterShellTest {
    /**
     * Empty rule, because ActivityScenario launches the activity and the rule does not set
     * content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private var resetAt = 0L

    @Before fun stub() {
        StubBackend.reset()
        // Taken right after the reset, so call times that are relative to the present can be
        // rebuilt from it to the minute.
        resetAt = System.currentTimeMillis()
    }

    /**
     * Substring match, so a label is found inside longer text such as a full timestamp line.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Exact match here, unlike waitFor, so longer text that contains the label does not keep the
     * wait going.
     */
    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Requiring a click action takes only the clickable node with this label, not static text that
     * shares it.
     */
    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /** Starts the app and signs in as the demo firefighter (Station 1, not yet responded). */
    private fun signIn() {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Access code")
        // The sign-in screen has a single text field, so hasSetTextAction finds it without a
        // label.
        compose.onNode(hasSetTextAction()).performTextReplacement("DEMO2468")
        click("Sign in")
        waitFor("155 Mill Street, Maple Ridge")
    }

    @Test
    fun firefighterSignsInRespondsOpensEveryTabAndSignsOut() {
        signIn()
        waitFor("No response yet")
        click("Responding")
        // The status text vanishing confirms the response was recorded and shown.
        waitGone("No response yet")

        click("Crew")
        waitFor("Demo Firefighter")
        click("Map")
        waitFor("4 hydrants")
        click("Preplans")
        waitFor("Building name or address")
        click("Chat")
        waitFor("Dana Whitfield")

        // The cog glyph opens settings; Sign Out may lie below the fold, so it is scrolled into
        // view before the click.
        compose.onNodeWithText(Mdi.glyph("mdi-cog")).performClick()
        waitFor("Sign Out")
        compose.onNode(hasText("Sign Out") and hasClickAction()).performScrollTo().performClick()
        waitFor("Access code")
    }

    @Test
    fun aChosenTimeZoneShowsCallTimesInItAndTheStandInReadsScheduleTimesInIt() {
        signIn()
        compose.onNodeWithText(Mdi.glyph("mdi-cog")).performClick()
        waitFor("Eastern (ET)")
        compose.onNodeWithText("Eastern (ET)").performScrollTo().performClick()
        compose.onNodeWithText("Atlantic (AT)").performClick()
        compose.onNodeWithText(Mdi.glyph("mdi-close")).performClick()

        // The call that came in 6 minutes ago reads in Atlantic time, its window still open.
        val atlantic = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Halifax") }
        // The expected line is the Halifax time six minutes before resetAt followed by the age: if
        // resetAt reads 2:30 PM there, the line ends 2:24 PM · 6 min ago.
        waitFor("${atlantic.format(Date(resetAt - 6 * 60_000))} · 6 min ago")
        compose.onNodeWithText("LIVE").assertExists()
        click("Responding")
        waitGone("No response yet")

        // A block from this hour for one hour, sent in Atlantic time, is read so: it covers now.
        click("Crew")
        click("Crew availability")
        click("My Schedule")
        waitFor("No standing availability")
        compose.onNodeWithText(Mdi.glyph("mdi-plus")).performClick()
        click("Date range")
        // Matching the text 12 together with a set-text action picks that field without needing
        // its label.
        compose.onNode(hasText("12") and hasSetTextAction()).performTextReplacement("1")
        compose.onNode(hasText("Description (optional)") and hasSetTextAction()).performTextReplacement("Drill")
        click("Save")
        // Seconds are left in, but the h:mm format drops them, so only the hour and the zero
        // minute show.
        val hour = Calendar.getInstance().apply { set(Calendar.MINUTE, 0) }.time
        // Formatted in Halifax time: a block saved in Atlantic time must read back as this hour
        // there, followed by the arrow that leads to its end.
        waitFor(SimpleDateFormat("MMM d, h:mm a", Locale.US).apply { timeZone = atlantic.timeZone }.format(hour) + " → ")
        // System back from My Schedule returns to the availability sheet.
        Espresso.pressBack()
        // Now lists who is available at this moment, so Drill appearing means the new block is
        // read as covering now.
        click("Now")
        waitFor("Drill")
    }

    @Test
    fun tappedPushOpensItsCallOrTheChatAndReTappingCallsJumpsToTheNewest() {
        signIn()
        // Call 1002's address showing proves the push opened its detail, and pending being null
        // then shows the destination was taken only once.
        tapPush(PushDestination.CallDetail(1002))
        waitFor("4120 Side Road 10, Maple Ridge")
        assertNull(P4Push.pending.value)
        // Tapping Calls again returns to the newest call, 1001 on Mill Street.
        click("Calls")
        waitFor("155 Mill Street, Maple Ridge")

        tapPush(PushDestination.ChatList)
        waitFor("Dana Whitfield")
    }

    @Test
    fun aSessionLostWhilePollingCallsReturnsToSignIn() {
        signIn()
        // Clearing the cookies drops the session; five idled seconds of main-looper time let
        // polling run again, fail, and send the app back to sign-in.
        P4Client.get(ApplicationProvider.getApplicationContext()).clearCookies()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("Access code")
    }

    @Test
    fun receivedPushesAreDroppedWhenEmptyElseSentToTheCallOrTheChatChannel() {
        // A title of only whitespace is dropped even with a call link; a title with no URL still
        // goes to DISPATCH; a chat_ff link goes to CHAT.
        assertNull(receive(" ", "p4://x?call_id=5"))
        assertEquals(P4Channels.DISPATCH, receive("Structure Fire", "p4://x?call_id=5"))
        assertEquals(P4Channels.DISPATCH, receive("Structure Fire", null))
        assertEquals(P4Channels.CHAT, receive("Dana Whitfield", "p4://x?chat_ff=101"))
    }

    /** Hands P4NotificationServiceExtension a received push as OneSignal does; the channel it sets, or null when dropped. */
    private fun receive(title: String, url: String?): String? {
        var extender: NotificationCompat.Extender? = null
        var dropped = false
        // The proxy answers only the getters the extension reads, and setExtender captures the
        // extender so its channel can be read back; every other call returns null.
        val notification = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDisplayableMutableNotification::class.java)) { _, method, args ->
            when (method.name) {
                "getTitle" -> title
                "getLaunchURL" -> url
                "setExtender" -> { extender = args[0] as NotificationCompat.Extender; null }
                else -> null
            }
        }
        // preventDefault marks the push as dropped, and getNotification returns the notification
        // proxy above.
        val event = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationReceivedEvent::class.java)) { _, method, _ ->
            if (method.name == "preventDefault") dropped = true
            if (method.name == "getNotification") notification else null
        }
        P4NotificationServiceExtension().onNotificationReceived(event as INotificationReceivedEvent)
        if (dropped) return null
        // A push that is not dropped must have set an extender, or the !! throws; the extender is
        // applied to a builder on channel none, and the channelId left after build is the one it
        // chose.
        return extender!!.extend(NotificationCompat.Builder(ApplicationProvider.getApplicationContext(), "none")).build().channelId
    }

    /** What P4Push's click listener does with a tapped notification's destination. */
    @Suppress("UNCHECKED_CAST")
    private fun tapPush(destination: PushDestination) {
        // Reflection reaches the private _pending flow behind pending; writing a destination into
        // it is what the app reacts to as a tapped notification.
        val pending = P4Push::class.java.getDeclaredField("_pending").apply { isAccessible = true }.get(P4Push)
        (pending as MutableStateFlow<PushDestination?>).value = destination
    }
}
