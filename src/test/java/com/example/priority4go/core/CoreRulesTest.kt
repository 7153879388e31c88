/*
 * Checks the pure logic that the app's screens rest on, feeding fixed inputs to one helper at a
 * time and asserting the exact output. These cover JSON coercion, the model parsers, address
 * matching, push routing, FIRMS CSV parsing, thermal-layer state, offline preplan search and
 * preference sync. ThermalLayer and AppPreferences run on an UnconfinedTestDispatcher, so their
 * coroutines start at once, and runCurrent flushes anything queued. Preferences get a map-backed
 * PrefStorage and a PrefSync that records saves instead of the device and the server.
 */
package com.example.priority4go.core

import com.example.priority4go.core.map.FirmsService
import com.example.priority4go.core.map.ThermalDetection
import com.example.priority4go.core.map.ThermalLayer
import com.example.priority4go.core.model.AddressMatcher
import com.example.priority4go.core.model.Call
import com.example.priority4go.core.model.CrewAvailabilityEntry
import com.example.priority4go.core.model.PreplanSummary
import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.offline.OfflineQuery
import com.example.priority4go.core.prefs.AppPreferences
import com.example.priority4go.core.prefs.Appearance
import com.example.priority4go.core.prefs.BarColor
import com.example.priority4go.core.prefs.PrefStorage
import com.example.priority4go.core.prefs.PrefSync
import com.example.priority4go.core.push.P4Push
import com.example.priority4go.core.push.PushDestination
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules that the jobs rest on: JSON reads, parsers, matching, push routing, thermal, offline search, prefs sync. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class CoreRulesTest {
    private fun json(text: String) = JsonValue.parse(text)

    @Test
    fun jsonReadsCoerceAndFallBack() {
        val v = json("""{"n":42.0,"f":1.5,"s":"3.9","y":"yes","t":true,"o":{"a":1}}""")
        // Numbers read as strings drop a zero fraction, so 42.0 gives "42" while 1.5 stays "1.5".
        // The string "3.9" read as an int gives 3, "yes" reads as true and true reads as "1".
        assertEquals("42", v["n"].string)
        assertEquals("1.5", v["f"].string)
        assertEquals(3, v["s"].int)
        assertTrue(v["y"].bool)
        assertEquals("1", v["t"].string)
        // An object has no string form; a missing key reads as false or takes the given fallback.
        assertNull(v["o"].string)
        assertFalse(v["missing"].bool)
        assertEquals("x", v["missing"].stringOr("x"))
        assertEquals(1, v["o"].obj["a"]?.int)
        // Reading a number as an array gives an empty array, not null.
        assertTrue(v["n"].array.isEmpty())
        // Both a bare number and an HTML page give null from parseOrNull.
        assertNull(JsonValue.parseOrNull("42"))
        assertNull(JsonValue.parseOrNull("<html>"))
    }

    @Test
    fun parsersFallBack() {
        // A call with only an id and an address is active, with incident type "Incident"; without
        // call_id there is no call.
        val call = Call.from(json("""{"call_id":7,"address":"1 Main St"}"""))!!
        assertTrue(call.isActive)
        assertEquals("Incident", call.incidentType)
        assertNull(Call.from(json("""{"address":"x"}""")))
        assertNull(PreplanSummary.from(json("""{"building_name":"x"}""")))
        // A crew entry with no name falls back to "FF# " plus its number.
        assertEquals("FF# 12", CrewAvailabilityEntry.from(json("""{"ff_no":"12"}"""))!!.name)
    }

    @Test
    fun addressMatchingNormalizesBothWays() {
        // Case, "Drive" against "Dr", a trailing city and a unit do not prevent a match. Different
        // house numbers, an address with no street part and null never match.
        assertTrue(AddressMatcher.matches("12 Sample Drive", "12 SAMPLE DR, Springfield"))
        assertTrue(AddressMatcher.matches("12 Sample Dr Unit 4", "12 sample drive"))
        assertFalse(AddressMatcher.matches("12 Sample Dr", "14 Sample Dr"))
        assertFalse(AddressMatcher.matches(", Springfield", "12 Sample Dr"))
        assertFalse(AddressMatcher.matches("12 Sample Dr", null))
    }

    @Test
    fun pushRoutingAndIdentity() {
        // call_id wins over chat_ff; a non-numeric call_id falls through to chat_group; chat_ff
        // alone opens that conversation; the #CHAT fragment opens the list; a blank URL gives
        // null.
        assertEquals(PushDestination.CallDetail(5), PushDestination.fromUrl("p4://x?call_id=5&chat_ff=9"))
        assertEquals(PushDestination.GroupConversation(3), PushDestination.fromUrl("p4://x?call_id=abc&chat_group=3"))
        assertEquals(PushDestination.Conversation("9"), PushDestination.fromUrl("p4://x?chat_ff=9"))
        assertEquals(PushDestination.ChatList, PushDestination.fromUrl("p4://x#CHAT"))
        assertNull(PushDestination.fromUrl("  "))
        // externalId trims both parts and joins them with ":"; a blank second part gives null.
        assertEquals("A1:42", P4Push.externalId(" A1 ", "42 "))
        assertNull(P4Push.externalId("A1", " "))
    }

    @Test
    fun firmsCsvAndBox() {
        val csv = """
            latitude,longitude,bright_ti4,acq_date,acq_time,confidence,frp,daynight
            45.1,-75.2,330.5,2026-12-01,0142,h,12.5,N
            45.2,-75.3,301.0,2026-12-01,1830,n,2.0,D
            bad,row
        """.trimIndent()
        // The "bad,row" line is skipped, leaving two detections; the second row's "D" makes it a
        // daytime one.
        val rows = FirmsService.parseCsv(csv, "NOAA-20")!!
        assertEquals(2, rows.size)
        assertEquals(12.5, rows[0].frpMegawatts!!, 0.0)
        assertTrue(rows[1].isDay)
        // Without latitude and longitude columns the whole CSV is rejected.
        assertNull(FirmsService.parseCsv("acq_date,frp\n1,2", "NOAA-20"))
        // Around latitude 60 the box reaches about 0.1796 degrees east but 0.0904 degrees north,
        // about twice as far in longitude because cos 60° is 0.5.
        val box = FirmsService.boundingBox(60.0, 10.0)
        assertEquals(0.1796, box.east - 10.0, 0.001)
        assertEquals(0.0904, box.north - 60.0, 0.001)
    }

    @Test
    fun thermalProbeShowsOnlyNonEmptyAndToggleFetches() = runTest(UnconfinedTestDispatcher()) {
        val hit = ThermalDetection("d", "NOAA-20", 45.0, -75.0, null, "high", 1.0, 300.0, true)
        val answers = mutableMapOf(1 to listOf(hit), 2 to emptyList<ThermalDetection>())
        val gate = CompletableDeferred<Unit>()
        var callId = 0
        // The fetch answers by callId; for call 3 it suspends on gate, so the test can leave the
        // call while that fetch is still running.
        val layer = ThermalLayer(this) { _, _ -> if (callId == 3) gate.await(); answers[callId] }
        // Call 2's probe finds nothing, so the layer stays off.
        callId = 2; layer.onCall(2, 45.0, -75.0)
        assertFalse(layer.state.value.enabled)
        callId = 1; layer.onCall(1, 45.0, -75.0)
        // The probe's detections offer the toggle; the layer stays off until the user turns it on.
        assertFalse(layer.state.value.enabled)
        assertEquals(listOf(hit), layer.state.value.detections)
        // The first toggle turns the layer on with its detections loaded; the second turns it off.
        layer.toggle()
        assertTrue(layer.state.value.loaded)
        layer.toggle()
        assertFalse(layer.state.value.enabled)
        callId = 3; layer.toggle()
        assertTrue(layer.state.value.loading)
        // onNoCall runs before the held fetch finishes, and the late answer must not turn the
        // layer back on.
        layer.onNoCall(); gate.complete(Unit); runCurrent()
        assertFalse(layer.state.value.enabled)
    }

    @Test
    fun offlineSearchByTextThenDistance() {
        // Only the id, the name and the latitude vary; every plan is on Main St at longitude
        // -75.0.
        fun plan(id: Int, name: String?, lat: Double?) = PreplanSummary(id, name, "Main St", lat, -75.0, null, false, false)
        val all = listOf(plan(1, "Zed Hall", 45.0), plan(2, "Arena", 45.001), plan(3, null, null), plan(4, "Far", 46.0))
        // The text "a" keeps all four plans, ordered 2, 4, 3, 1, so the unnamed plan sorts between
        // "Far" and "Zed Hall".
        assertEquals(listOf(2, 4, 3, 1), OfflineQuery.search(all, "a", null, null, 300.0).map { it.id })
        // Within 300 m of 45.0,-75.0 only plan 1 at 0 m and plan 2 remain, nearest first. Plan 2
        // is 0.001 degrees of latitude away, about 111 m. Plan 4 is a whole degree off, and plan 3
        // has no position.
        val near = OfflineQuery.search(all, null, 45.0, -75.0, 300.0)
        assertEquals(listOf(1, 2), near.map { it.id })
        assertEquals(111.0, near[1].distanceMeters!!, 1.0)
        // With the longitude missing, distance plays no part and all four plans come back.
        assertEquals(4, OfflineQuery.search(all, null, 45.0, null, 300.0).size)
    }

    @Test
    fun prefsSyncOnlySyncedValues() = runTest(UnconfinedTestDispatcher()) {
        val saved = mutableListOf<Pair<String, String>>()
        val store = mutableMapOf<String, Any>()
        var server: JsonValue? = null
        val prefs = AppPreferences(
            object : PrefStorage {
                override fun getBoolean(key: String, fallback: Boolean) = store[key] as? Boolean ?: fallback
                override fun putBoolean(key: String, value: Boolean) { store[key] = value }
                override fun getString(key: String, fallback: String) = store[key] as? String ?: fallback
                override fun putString(key: String, value: String) { store[key] = value }
                override fun getInt(key: String, fallback: Int) = store[key] as? Int ?: fallback
                override fun putInt(key: String, value: Int) { store[key] = value }
            },
            object : PrefSync {
                override suspend fun load() = server
                override suspend fun save(key: String, value: String) { saved += key to value }
            },
            TestScope(testScheduler),
        )
        // Of these five calls only theme "dark" and timezone "UTC" reach the server. The switch
        // back to SYSTEM, the bar colour and the repeated timezone send nothing.
        prefs.setAppearance(Appearance.DARK)
        prefs.setAppearance(Appearance.SYSTEM)
        prefs.setTopBarColor(BarColor.RED)
        prefs.setTimezone("UTC")
        prefs.setTimezone("UTC")
        testScheduler.runCurrent()
        assertEquals(listOf("theme" to "dark", "timezone" to "UTC"), saved)
        // The server's empty timezone leaves the local "UTC", while "72" becomes 72 hours.
        // Applying server values saves nothing back, so the count stays at 2.
        server = json("""{"ok":true,"prefs":{"timezone":"","call_visibility_hours":"72"}}""")
        prefs.refreshFromServer()
        testScheduler.runCurrent()
        assertEquals("UTC", prefs.timezone.value)
        assertEquals(72, prefs.callVisibilityHours.value)
        assertEquals(2, saved.size)
    }
}
