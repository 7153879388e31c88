/*
 * Keeps user display and account settings as StateFlows, each seeded once from local key-value
 * storage when the object is built. Every setter returns early on an unchanged value, then updates
 * its flow and writes storage, and some also push the value to the server in a background
 * coroutine without waiting for it. refreshFromServer pulls the timezone and call-visibility hours
 * from the server and applies them locally without pushing them back. The timezone is also handed
 * to P4Date, first in init and then on every change. The companion builds one shared instance
 * backed by SharedPreferences and P4Client.
 */
package com.example.priority4go.core.prefs

import android.content.Context
import androidx.core.content.edit
import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppPreferences(
    private val storage: PrefStorage,
    private val sync: PrefSync,
    private val scope: CoroutineScope,
) {
    /**
     * Initial values are read synchronously at construction; later storage writes made elsewhere
     * are not reflected in these flows.
     */
    private val _useImperialUnits = MutableStateFlow(storage.getBoolean(KEY_UNITS_IMPERIAL, DEFAULT_IMPERIAL))
    val useImperialUnits: StateFlow<Boolean> = _useImperialUnits.asStateFlow()

    /**
     * The fallback string is empty, so when nothing is stored fromKey alone decides the starting
     * value.
     */
    private val _appearance = MutableStateFlow(Appearance.fromKey(storage.getString(KEY_APPEARANCE, "")))
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()

    private val _topBarColor = MutableStateFlow(BarColor.fromKey(storage.getString(KEY_TOP_BAR, "")))
    val topBarColor: StateFlow<BarColor> = _topBarColor.asStateFlow()

    private val _bottomBarColor = MutableStateFlow(BarColor.fromKey(storage.getString(KEY_BOTTOM_BAR, "")))
    val bottomBarColor: StateFlow<BarColor> = _bottomBarColor.asStateFlow()

    private val _menuAccent = MutableStateFlow(MenuAccent.fromKey(storage.getString(KEY_MENU_ACCENT, "")))
    val menuAccent: StateFlow<MenuAccent> = _menuAccent.asStateFlow()

    private val _timezone = MutableStateFlow(storage.getString(KEY_TIMEZONE, ""))
    val timezone: StateFlow<String> = _timezone.asStateFlow()

    private val _callVisibilityHours =
        MutableStateFlow(storage.getInt(KEY_CALL_VISIBILITY, DEFAULT_CALL_VISIBILITY_HOURS))
    val callVisibilityHours: StateFlow<Int> = _callVisibilityHours.asStateFlow()

    init {
        // A blank stored id is passed to P4Date as null, so a fresh install sets no explicit zone.
        P4Date.setTimeZoneId(_timezone.value.ifBlank { null })
    }

    fun setUseImperialUnits(imperial: Boolean) {
        // The guard skips a redundant storage write and, more importantly, a redundant network
        // push.
        if (_useImperialUnits.value == imperial) return
        _useImperialUnits.value = imperial
        storage.putBoolean(KEY_UNITS_IMPERIAL, imperial)
        // The server receives words rather than the stored boolean, e.g. false is sent as
        // "metric".
        push("units", if (imperial) "imperial" else "metric")
    }

    /**
     * Passing syncToServer = false changes the value locally only; SYSTEM is never pushed even
     * when syncing is requested.
     */
    fun setAppearance(appearance: Appearance, syncToServer: Boolean = true) {
        if (_appearance.value == appearance) return
        _appearance.value = appearance
        storage.putString(KEY_APPEARANCE, appearance.key)
        if (syncToServer && appearance != Appearance.SYSTEM) {
            push("theme", appearance.key)
        }
    }

    /**
     * Bar colors and the menu accent are stored locally only and are never sent to the server.
     */
    fun setTopBarColor(color: BarColor) {
        if (_topBarColor.value == color) return
        _topBarColor.value = color
        storage.putString(KEY_TOP_BAR, color.key)
    }

    fun setBottomBarColor(color: BarColor) {
        if (_bottomBarColor.value == color) return
        _bottomBarColor.value = color
        storage.putString(KEY_BOTTOM_BAR, color.key)
    }

    fun setMenuAccent(accent: MenuAccent) {
        if (_menuAccent.value == accent) return
        _menuAccent.value = accent
        storage.putString(KEY_MENU_ACCENT, accent.key)
    }

    fun setTimezone(id: String) {
        if (_timezone.value == id) return
        // An empty id still clears the local value and P4Date's zone, but it is not pushed to the
        // server.
        applyTimezone(id)
        if (id.isNotEmpty()) push("timezone", id)
    }

    fun setCallVisibilityHours(hours: Int) {
        if (_callVisibilityHours.value == hours) return
        applyCallVisibility(hours)
        // Hours are sent as a decimal string, e.g. 720 becomes "720".
        push(SERVER_KEY_CALL_VISIBILITY, hours.toString())
    }

    /** Pull server-synced values into local prefs and the live state. */
    suspend fun refreshFromServer() {
        // The sync built in the companion returns null on any load failure, and a missing or false
        // "ok" also aborts without touching state.
        val json = sync.load() ?: return
        if (!json.get("ok").getBool()) return
        val prefs = json.get("prefs")
        // An empty server timezone is ignored, so the server cannot clear a locally chosen zone;
        // values are applied without a push, so a refresh never echoes back to the server.
        prefs.get("timezone").getString()?.takeIf { it.isNotEmpty() }?.let(::applyTimezone)
        // Unlike the setters there is no equality guard here, so an unchanged value is still
        // written to storage.
        prefs.get(SERVER_KEY_CALL_VISIBILITY).getInt()?.let(::applyCallVisibility)
    }

    /**
     * Shared by setTimezone and refreshFromServer so the flow, storage and P4Date always change
     * together.
     */
    private fun applyTimezone(id: String) {
        _timezone.value = id
        storage.putString(KEY_TIMEZONE, id)
        P4Date.setTimeZoneId(id.ifBlank { null })
    }

    private fun applyCallVisibility(hours: Int) {
        _callVisibilityHours.value = hours
        storage.putInt(KEY_CALL_VISIBILITY, hours)
    }

    private fun push(key: String, value: String) {
        // runCatching swallows every save failure; the caller has already returned and the local
        // value stays changed either way.
        scope.launch { runCatching { sync.save(key, value) } }
    }

    companion object {
        private const val PREFS_NAME = "p4.prefs"
        private const val KEY_UNITS_IMPERIAL = "p4.units.imperial"
        private const val KEY_APPEARANCE = "p4.appearance"
        private const val KEY_TOP_BAR = "p4.chrome.top_bar"
        private const val KEY_BOTTOM_BAR = "p4.chrome.bottom_bar"
        private const val KEY_MENU_ACCENT = "p4.chrome.menu_accent"
        private const val KEY_TIMEZONE = "p4.timezone"
        private const val KEY_CALL_VISIBILITY = "p4.calls.visibility_hours"
        /**
         * The server names this setting differently from its local storage key.
         */
        private const val SERVER_KEY_CALL_VISIBILITY = "call_visibility_hours"

        const val DEFAULT_IMPERIAL = true
        /**
         * 168 hours is one week, matching the "1 week" option.
         */
        const val DEFAULT_CALL_VISIBILITY_HOURS = 168

        @Volatile
        private var instance: AppPreferences? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each building one.
         */
        fun get(context: Context): AppPreferences =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to an
                // Activity.
                instance ?: build(context.applicationContext).also { instance = it }
            }

        private fun build(context: Context): AppPreferences {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val client = P4Client.get(context)
            return AppPreferences(
                storage = object : PrefStorage {
                    override fun getBoolean(key: String, fallback: Boolean) = prefs.getBoolean(key, fallback)
                    override fun putBoolean(key: String, value: Boolean) {
                        prefs.edit { putBoolean(key, value) }
                    }
                    // SharedPreferences.getString is declared nullable, so null is turned back
                    // into the fallback.
                    override fun getString(key: String, fallback: String) = prefs.getString(key, fallback) ?: fallback
                    override fun putString(key: String, value: String) {
                        prefs.edit { putString(key, value) }
                    }
                    override fun getInt(key: String, fallback: Int) = prefs.getInt(key, fallback)
                    override fun putInt(key: String, value: Int) {
                        prefs.edit { putInt(key, value) }
                    }
                },
                sync = object : PrefSync {
                    override suspend fun load(): JsonValue? = runCatching { client.get("api/get-prefs.php") }.getOrNull()
                    override suspend fun save(key: String, value: String) {
                        client.savePreference(key, value)
                    }
                },
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            )
        }

        /**
         * The first entry's empty id means no zone chosen; selecting it clears the value locally
         * without a push.
         */
        val TIMEZONE_OPTIONS = listOf(
            TimezoneOption("", "— Select —"),
            TimezoneOption("America/St_Johns", "Newfoundland (NT)"),
            TimezoneOption("America/Halifax", "Atlantic (AT)"),
            TimezoneOption("America/Toronto", "Eastern (ET)"),
            TimezoneOption("America/Winnipeg", "Central (CT)"),
            TimezoneOption("America/Edmonton", "Mountain (MT)"),
            TimezoneOption("America/Phoenix", "Mountain, no DST"),
            TimezoneOption("America/Vancouver", "Pacific (PT)"),
            TimezoneOption("America/Anchorage", "Alaska (AKT)"),
            TimezoneOption("Pacific/Honolulu", "Hawaii (HST)"),
            TimezoneOption("UTC", "UTC"),
        )

        /**
         * Hours are days times 24, e.g. 30 × 24 = 720 and 365 × 24 = 8760; the "All" entry uses 0.
         */
        val CALL_VISIBILITY_OPTIONS = listOf(
            CallVisibilityOption("3 days", 72),
            CallVisibilityOption("1 week", 168),
            CallVisibilityOption("1 month", 720),
            CallVisibilityOption("1 year", 8760),
            CallVisibilityOption("All", 0),
        )

        /**
         * Hours with no matching option get a generic label, e.g. 48 gives "48 hours".
         */
        fun callVisibilityLabel(hours: Int): String =
            CALL_VISIBILITY_OPTIONS.find { it.hours == hours }?.label ?: "$hours hours"

        /**
         * An id not in the list is shown as the raw id itself.
         */
        fun timezoneLabel(id: String): String =
            TIMEZONE_OPTIONS.find { it.id == id }?.label ?: id
    }
}
