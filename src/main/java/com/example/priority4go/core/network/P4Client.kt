package com.example.priority4go.core.network

import android.content.Context
import com.example.priority4go.core.family.FamilyNotifyState
import com.example.priority4go.core.family.FamilyPushInfo
import com.example.priority4go.core.family.FamilyStatus
import com.example.priority4go.core.model.AccountRole
import com.example.priority4go.core.model.AdminSettings
import com.example.priority4go.core.model.AvailabilityBlock
import com.example.priority4go.core.model.CallPayload
import com.example.priority4go.core.model.ChatMessage
import com.example.priority4go.core.model.ChatOverview
import com.example.priority4go.core.model.CrewAvailabilityEntry
import com.example.priority4go.core.model.ExportFormat
import com.example.priority4go.core.model.Hydrant
import com.example.priority4go.core.model.ManagedAccount
import com.example.priority4go.core.model.PreplanDetail
import com.example.priority4go.core.model.PreplanSummary
import com.example.priority4go.core.model.ResponseType
import com.example.priority4go.core.model.RevealedAccessCode
import com.example.priority4go.core.model.StationLocation
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Client for the backend over HTTPS.
 *
 * The session lives in a [PersistentCookieJar], so it survives app restarts.
 *
 * THREADING: everything here suspends and does blocking OkHttp work on
 * [Dispatchers.IO]. Call from a coroutine on any dispatcher.
 */
class P4Client private constructor(context: Context) {

    companion object {
        /** The `p4.baseUrl` system property points runs and tests at another backend. */
        val BASE_URL: HttpUrl = (System.getProperty("p4.baseUrl") ?: "https://backend.example/response/").toHttpUrl()

        /** Login error messages as the backend returns them, matched verbatim. */
        internal val KNOWN_LOGIN_ERRORS = listOf(
            "Too many failed attempts. Please try again later.",
            "This account has been disabled.",
            "Access code must be exactly 8 characters.",
            "Login is temporarily unavailable.",
            "Invalid access code.",
        )

        @Volatile private var instance: P4Client? = null

        /** Process-wide singleton so the cookie jar (and thus the session) is shared. */
        fun get(context: Context): P4Client = instance ?: synchronized(this) {
            instance ?: P4Client(context.applicationContext).also { instance = it }
        }
    }

    private val cookieJar = PersistentCookieJar(context)

    private val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    // Same client, but redirects are not followed; used for login and logout.
    internal val noRedirectClient: OkHttpClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // ── Auth ───────────────────────────────────────────────────────────────

    /** Sign in with the 8-character access code. */
    suspend fun login(accessCode: String): LoginResult = withContext(Dispatchers.IO) {
        loginBlocking(accessCode, this@P4Client)
    }

    /** End the session server-side, then clear the local cookies. Network errors on
     *  the logout request are ignored. */
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(BASE_URL.newBuilder().addPathSegment("logout.php").build())
                    .post(FormBody.Builder().build())
                    .build()
                noRedirectClient.newCall(request).execute().close()
            } catch (_: IOException) {
            }
        }
        clearCookies()
    }

    /** Wipe the persisted cookies. */
    fun clearCookies() = cookieJar.clear()

    /** The `Cookie:` header value for the session. */
    fun sessionCookieHeader(): String? = cookieJar.headerFor(BASE_URL)

    /** True when a session cookie is stored. */
    fun hasStoredSession(): Boolean = cookieJar.hasSessionCookies()

    // ── Core request plumbing ──────────────────────────────────────────────

    /** Authenticated GET returning the decoded JSON envelope. */
    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonValue =
        withContext(Dispatchers.IO) { performJson(Request.Builder().url(buildUrl(path, query)).build()) }

    /** Authenticated POST (form-encoded) returning the decoded envelope. */
    suspend fun post(path: String, form: Map<String, String> = emptyMap()): JsonValue =
        withContext(Dispatchers.IO) {
            val body = FormBody.Builder().apply {
                form.forEach { (k, v) -> add(k, v) }
            }.build()
            performJson(Request.Builder().url(buildUrl(path)).post(body).build())
        }

    /** Authenticated GET that returns the raw response bytes instead of decoding JSON. */
    suspend fun getRaw(path: String, query: Map<String, String> = emptyMap()): ByteArray =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(buildUrl(path, query)).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw P4Exception.BadResponse()
                response.body.bytes()
            }
        }

    private fun performJson(request: Request): JsonValue {
        client.newCall(request).execute().use { response ->
            val status = response.code
            // 401/403 and bodies that are not JSON count as a lost session.
            if (status == 401 || status == 403) {
                throw P4Exception.NotAuthenticated()
            }
            val text = response.body.string()
            return JsonValue.parseOrNull(text) ?: throw P4Exception.NotAuthenticated()
        }
    }

    private fun buildUrl(
        path: String,
        query: Map<String, String> = emptyMap(),
    ): HttpUrl = BASE_URL.newBuilder().apply {
        path.trim('/').split('/').filter { it.isNotEmpty() }.forEach { addPathSegment(it) }
        query.forEach { (k, v) -> addQueryParameter(k, v) }
    }.build()

    // ── Call alerting ──────────────────────────────────────────────────────

    /** The call payload, optionally for one [callId]. */
    suspend fun fetchCallPayload(callId: Int? = null): CallPayload {
        val query = callId?.let { mapOf("call_id" to it.toString()) } ?: emptyMap()
        return CallPayload.from(get("api/get-call.php", query))
    }

    /** Submit a response to a call. Returns the raw envelope. */
    suspend fun submitResponse(
        callId: Int,
        responseTypeId: Int,
        latitude: Double?,
        longitude: Double?,
        clientId: String,
    ): JsonValue {
        val form = mutableMapOf(
            "call_id" to callId.toString(),
            "response_type_id" to responseTypeId.toString(),
            "client_id" to clientId,
        )
        latitude?.let { form["responder_lat"] = it.toString() }
        longitude?.let { form["responder_lng"] = it.toString() }
        return post("api/submit-response-nb.php", form)
    }

    /** Mark a call as viewed. Errors are swallowed. */
    suspend fun markCallViewed(callId: Int) {
        try {
            post("api/mark-call-viewed.php", mapOf("call_id" to callId.toString()))
        } catch (_: Throwable) {
            // Best-effort; failures are ignored.
        }
    }

    /**
     * Look up the local call number for a batch of call ids via `api/call-meta.php`.
     * Returns call id -> local call number; entries with no number are omitted. Errors
     * are swallowed and [emptyMap] is returned.
     */
    suspend fun fetchCallMeta(callIds: List<Int>): Map<Int, String> {
        if (callIds.isEmpty()) return emptyMap()
        val json = runCatching {
            get("api/call-meta.php", mapOf("call_ids" to callIds.joinToString(",")))
        }.getOrNull() ?: return emptyMap()

        if (!json.get("ok").bool) return emptyMap()
        val meta = json.get("meta").obj

        val numbers = mutableMapOf<Int, String>()
        for ((callIdKey, entry) in meta) {
            val id = callIdKey.toIntOrNull() ?: continue
            val localCall = entry.get("local_call").string
            if (localCall.isNullOrEmpty()) continue
            numbers[id] = localCall
        }
        return numbers
    }

    // ── Preplans ───────────────────────────────────────────────────────────

    /**
     * Preplan search via `api/preplan-search-nb.php`, by position ([latitude]/[longitude],
     * [radiusMeters]) and/or a non-empty [text].
     */
    suspend fun searchPreplans(
        latitude: Double? = null,
        longitude: Double? = null,
        radiusMeters: Int? = null,
        text: String? = null,
    ): List<PreplanSummary> {
        val form = mutableMapOf<String, String>()
        latitude?.let { form["lat"] = it.toString() }
        longitude?.let { form["lng"] = it.toString() }
        radiusMeters?.let { form["radius_m"] = it.toString() }
        if (!text.isNullOrEmpty()) form["building_name"] = text
        val res = get("api/preplan-search-nb.php", form)
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Preplan search failed.")
        }
        return res.get("results").array
            .mapNotNull { PreplanSummary.from(it) }
    }

    /** One full preplan record via `api/preplan-detail-nb.php?survey_id=…`. */
    suspend fun fetchPreplanDetail(surveyId: Int): PreplanDetail {
        val res = get("api/preplan-detail-nb.php", mapOf("survey_id" to surveyId.toString()))
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Preplan unavailable.")
        }
        return PreplanDetail.from(res)
            ?: throw P4Exception.Server(res.get("msg").string ?: "Preplan unavailable.")
    }

    /** All preplans as raw JSON values via `apparatus.php?preplans=1`. */
    suspend fun fetchAllPreplans(): List<JsonValue> {
        val res = get("apparatus.php", mapOf("preplans" to "1"))
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Bulk preplan download unavailable.")
        }
        return res.get("preplans").array
    }

    /** Preplan media inventory via `api/preplan-media.php?action=list`; returns the raw
     *  `media` value. */
    suspend fun fetchPreplanMediaList(): JsonValue {
        val res = get("api/preplan-media.php", mapOf("action" to "list"))
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Preplan media unavailable.")
        }
        return res.get("media")
    }

    /** One photo's raw bytes via `api/preplan-media.php?action=photo`, or null on any
     *  failure. */
    suspend fun downloadPreplanPhoto(photoId: Int): ByteArray? = runCatching {
        getRaw("api/preplan-media.php", mapOf("action" to "photo", "id" to photoId.toString()))
    }.getOrNull()

    /** A preplan's PDF bytes via `api/preplan-media.php?action=pdf&survey_id=N`.
     *  Null on any failure. */
    suspend fun downloadPreplanPdf(surveyId: Int): ByteArray? = runCatching {
        getRaw("api/preplan-media.php", mapOf("action" to "pdf", "survey_id" to surveyId.toString()))
    }.getOrNull()

    /** Nearby fire hydrants via `api/hydrants-search.php`. */
    suspend fun searchHydrants(
        latitude: Double,
        longitude: Double,
        radiusMeters: Int = 300,
    ): List<Hydrant> {
        val res = get(
            "api/hydrants-search.php",
            mapOf(
                "lat" to latitude.toString(),
                "lng" to longitude.toString(),
                "radius_m" to radiusMeters.toString(),
            ),
        )
        return res.get("results").array.mapNotNull { Hydrant.from(it) }
    }

    // ── Crew availability ──────────────────────────────────────────────

    /**
     * The crew-availability roster via `api/availability.php`, optionally for one
     * [callId], or for the current moment when [now] is set.
     */
    suspend fun fetchAvailabilityRoster(
        callId: Int? = null,
        now: Boolean = false,
    ): AvailabilityRoster {
        val form = mutableMapOf("action" to "list")
        if (now) form["when"] = "now"
        callId?.let { form["call_id"] = it.toString() }
        val res = get("api/availability.php", form)
        if (!res.get("ok").bool) {
            throw P4Exception.Server(
                res.get("msg").string ?: "Couldn't load crew availability.",
            )
        }
        return AvailabilityRoster(
            res.get("at_label").string,
            res.get("crew").array.mapNotNull { CrewAvailabilityEntry.from(it) },
        )
    }

    /** The current user's own schedule blocks via `action=mine`. */
    suspend fun fetchMyAvailabilityBlocks(): List<AvailabilityBlock> {
        val res = get("api/availability.php", mapOf("action" to "mine"))
        if (!res.get("ok").bool) {
            throw P4Exception.Server(
                res.get("msg").string ?: "Couldn't load your schedule.",
            )
        }
        return res.get("blocks").array.mapNotNull { AvailabilityBlock.from(it) }
    }

    /**
     * Persist one schedule block. Weekly rules send the day mask and clock times; other
     * rules send `yyyy-MM-dd HH:mm:ss` datetimes in [P4Date.timeZone].
     */
    suspend fun saveAvailabilityBlock(
        status: String,
        ruleType: String,
        weekdayMask: Int,
        startTime: String,
        endTime: String,
        startDate: Date,
        endDate: Date,
        label: String,
    ) {
        val form = mutableMapOf(
            "action" to "save",
            "status" to status,
            "rule_type" to ruleType,
            "label" to label,
        )
        if (ruleType == "weekly") {
            form["weekday_mask"] = weekdayMask.toString()
            form["start_time"] = startTime
            form["end_time"] = endTime
        } else {
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            f.timeZone = P4Date.timeZone
            form["start_dt"] = f.format(startDate)
            form["end_dt"] = f.format(endDate)
        }
        val res = post("api/availability.php", form)
        if (!res.get("ok").bool) {
            throw P4Exception.Server(
                res.get("msg").string ?: "Couldn't save the schedule block.",
            )
        }
    }

    /** Remove one of my own schedule blocks. */
    suspend fun deleteAvailabilityBlock(id: Int) {
        val res = post(
            "api/availability.php",
            mapOf("action" to "delete", "id" to id.toString()),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(
                res.get("msg").string ?: "Couldn't remove the schedule block.",
            )
        }
    }

    // ── Chat ───────────────────────────────────────────────────────────

    /** Conversation overview via `api/chat-poll.php`. */
    suspend fun fetchChatOverview(): ChatOverview {
        return ChatOverview.from(get("api/chat-poll.php"))
    }

    /** 1:1 thread with one person, plus the other side's typing state. */
    suspend fun fetchChatMessages(ffNo: String): ChatThread {
        val result = get("api/chat-messages.php", mapOf("receiver_ff_no" to ffNo))
        val messages = result.get("messages").array.mapNotNull { ChatMessage.from(it) }
        return ChatThread(messages, result.get("typing").bool)
    }

    /** One group's messages. */
    suspend fun fetchGroupMessages(groupId: Int): List<ChatMessage> {
        val result = get("api/chat-messages.php", mapOf("group_id" to groupId.toString()))
        return result.get("messages").array.mapNotNull { ChatMessage.from(it) }
    }

    /** Send a 1:1 message. A failed send surfaces the server's own message. */
    suspend fun sendChatMessage(toFFNo: String, message: String) {
        val res = post("api/chat-send-nb.php", mapOf("receiver_ff_no" to toFFNo, "message" to message))
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Message failed to send.")
        }
    }

    /** Send a group message (the 1:1 endpoint with a `group_id`). */
    suspend fun sendGroupMessage(groupId: Int, message: String) {
        val res = post("api/chat-send-nb.php", mapOf("group_id" to groupId.toString(), "message" to message))
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Message failed to send.")
        }
    }

    /** Best-effort typing ping; failures are ignored. */
    suspend fun sendTypingPing(toFFNo: String) {
        runCatching { post("api/chat-typing.php", mapOf("ff_no" to toFFNo)) }
    }

    /** Hide (or restore) a 1:1 conversation or a group from the list. */
    suspend fun setChatHidden(ffNo: String? = null, groupId: Int? = null, hidden: Boolean) {
        val form = mutableMapOf("action" to if (hidden) "hide" else "unhide")
        ffNo?.let { form["other_ff_no"] = it }
        groupId?.let { form["group_id"] = it.toString() }
        val res = post("api/chat-hide.php", form)
        if (!res.get("ok").bool) throw P4Exception.Server(res.get("msg").string ?: "Couldn't update the conversation.")
    }

    /** Toggle a favorite contact. */
    suspend fun toggleChatFavorite(ffNo: String) {
        val res = post("api/chat-toggle-favorite.php", mapOf("favorite_ff_no" to ffNo))
        if (!res.get("ok").bool) throw P4Exception.Server(res.get("msg").string ?: "Couldn't update favorite.")
    }

    /** The chat roster plus whether this account may edit groups. */
    suspend fun fetchChatRoster(): ChatRoster {
        val result = get("api/chat-groups.php")
        val roster = result.get("roster").array.mapNotNull { entry ->
            val ffNo = entry.get("ff_no").string ?: return@mapNotNull null
            ChatRosterMember(ffNo, entry.get("name").string ?: ffNo)
        }
        val perms = result.get("perms")
        return ChatRoster(
            perms.get("groups").bool || perms.get("admin").bool,
            roster,
        )
    }

    /** Create (omit [groupId]) or edit a group. */
    suspend fun saveChatGroup(name: String, members: List<String>, groupId: Int? = null) {
        val form = mutableMapOf("name" to name, "members" to JSONArray(members).toString())
        groupId?.let { form["group_id"] = it.toString() }
        val res = post("api/chat-group-save.php", form)
        if (!res.get("ok").bool) throw P4Exception.Server(res.get("msg").string ?: "Couldn't save the group.")
    }

    /** Delete a group. */
    suspend fun deleteChatGroup(id: Int) {
        val res = post("api/chat-group-delete.php", mapOf("group_id" to id.toString()))
        if (!res.get("ok").bool) throw P4Exception.Server(res.get("msg").string ?: "Couldn't delete the group.")
    }

    /** The stations this account may broadcast to, or null when the request fails or
     *  is refused. */
    suspend fun fetchBroadcastAccess(): List<String>? {
        val res = runCatching { post("api/chat-broadcast-nb.php", mapOf("action" to "stations")) }.getOrNull()
            ?: return null
        if (!res.get("ok").bool) return null
        return res.get("stations").array.mapNotNull { it.string }
    }

    /** Broadcast a message to specific [stations], or without a station list when
     *  [stations] is null or empty. */
    suspend fun sendBroadcast(message: String, stations: List<String>? = null) {
        val form = mutableMapOf("message" to message)
        if (!stations.isNullOrEmpty()) form["stations"] = JSONArray(stations).toString()
        val res = post("api/chat-broadcast-nb.php", form)
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Broadcast failed to send.")
        }
    }

    /** Persist one preference server-side. Best-effort: failures are ignored. */
    suspend fun savePreference(key: String, value: String) {
        runCatching { post("api/save-prefs.php", mapOf(key to value)) }
    }

    // ── Settings ───────────────────────────────────────────────────────

    /**
     * The account's admin settings from `api/admin-settings.php`. When that fails or
     * carries no `role`, the role is derived from the account list instead.
     */
    suspend fun fetchAdminSettings(): AdminSettings {
        val primary = runCatching { get("api/admin-settings.php") }.getOrNull()
        return if (primary?.get("role")?.string != null) {
            AdminSettings.from(primary)
        } else {
            deriveAdminSettingsFromAccounts()
        }
    }

    private suspend fun deriveAdminSettingsFromAccounts(): AdminSettings {
        val ownFfNo = get("api/get-call.php").get("me_ff_no").string.orEmpty().trim()
        if (ownFfNo.isEmpty()) return AdminSettings(AccountRole.USER, emptyList())
        val me = fetchAccounts().firstOrNull { it.ffNo.trim().equals(ownFfNo, ignoreCase = true) }
        return AdminSettings(
            me?.role ?: AccountRole.USER,
            emptyList(),
        )
    }

    /** Save the station-settings fields. */
    suspend fun saveStationSettings(station: StationLocation) {
        val res = post(
            "api/admin-settings.php",
            mapOf(
                "action" to "save_station",
                "station" to station.station,
                "update_time" to station.responseWindowMinutes.toString(),
                "chat_enabled" to station.chatEnabledServerValue,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't save the station settings.")
        }
    }

    /** The response buttons listed by `api/get-call.php`. */
    suspend fun fetchResponseTypes(): List<ResponseType> {
        val res = get("api/get-call.php")
        return res.get("response_types").array.mapNotNull { ResponseType.from(it) }
    }

    private suspend fun addResponseType(type: ResponseType): Int {
        val res = post(
            "responses-config-nb.php",
            mapOf(
                "action" to "add",
                "label" to type.label,
                "color" to type.colorName,
                "icon" to type.icon,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't add the button.")
        }
        return res.get("response_type_id").int ?: 0
    }

    /**
     * Save one response button. A new button is added first; it is then edited only
     * when its GPS mode is not 0.
     */
    suspend fun saveResponseType(type: ResponseType, isNew: Boolean) {
        val id = if (isNew) addResponseType(type) else type.id
        if (isNew && type.gpsMode == 0) return
        val res = post(
            "responses-config-nb.php",
            mapOf(
                "action" to "edit",
                "response_type_id" to id.toString(),
                "label" to type.label,
                "color" to type.colorName,
                "icon" to type.icon,
                "is_to_station" to type.gpsMode.toString(),
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't save the button.")
        }
    }

    /** Delete one response button. */
    suspend fun deleteResponseType(id: Int) {
        val res = post(
            "responses-config-nb.php",
            mapOf(
                "action" to "delete",
                "response_type_id" to id.toString(),
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't delete the button.")
        }
    }

    /** The managed account list — see [ManagedAccount]. */
    suspend fun fetchAccounts(): List<ManagedAccount> {
        val res = get("api/admin-accounts.php")
        return res.get("accounts").array.mapNotNull { ManagedAccount.from(it) }
    }

    /** Add a member. Returns the access code the server issued; throws when none came
     *  back. */
    suspend fun addAccount(
        ffNo: String,
        firstName: String,
        lastName: String,
        station: String,
        role: AccountRole,
    ): RevealedAccessCode {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "add_user",
                "role" to role.serverValue,
                "station" to station,
                "ff_no" to ffNo,
                "first_name" to firstName,
                "last_name" to lastName,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't add the account.")
        }
        return RevealedAccessCode.from(res, "$firstName $lastName".trim())
            ?: throw P4Exception.Server(
                "The account was created but no access code came back. " +
                    "Use Reset code on their row to issue one.",
            )
    }

    /** Add a dashboard account for [station]. */
    suspend fun addDashboardAccount(station: String): RevealedAccessCode {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "add_user",
                "role" to AccountRole.DASHBOARD.serverValue,
                "station" to station,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't add the dashboard.")
        }
        return RevealedAccessCode.from(res, "Dashboard $station")
            ?: throw P4Exception.Server(
                "The dashboard was created but no access code came back.",
            )
    }

    /** Add an apparatus account named [apparatusName] at [station]. */
    suspend fun addApparatusAccount(
        station: String,
        apparatusName: String,
    ): RevealedAccessCode {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "add_user",
                "role" to AccountRole.APPARATUS.serverValue,
                "station" to station,
                "apparatus_name" to apparatusName,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't add the apparatus.")
        }
        return RevealedAccessCode.from(res, "Apparatus $apparatusName")
            ?: throw P4Exception.Server(
                "The apparatus was created but no access code came back.",
            )
    }

    /** Edit a member's name. */
    suspend fun renameAccount(accountId: Int, firstName: String, lastName: String) {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "rename_user",
                "account_id" to accountId.toString(),
                "first_name" to firstName,
                "last_name" to lastName,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't update the name.")
        }
    }

    /** Set a member's role. */
    suspend fun setAccountRole(accountId: Int, role: AccountRole) {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "set_role",
                "account_id" to accountId.toString(),
                "role" to role.serverValue,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't change the role.")
        }
    }

    /** Issue a fresh access code for a member and return it. */
    suspend fun regenerateAccessCode(accountId: Int): RevealedAccessCode {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "regenerate_code",
                "account_id" to accountId.toString(),
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't reset the access code.")
        }
        return RevealedAccessCode.from(res)
            ?: throw P4Exception.Server(
                "The reset succeeded but no code came back. Try again.",
            )
    }

    /** Remove a member. */
    suspend fun deleteAccount(accountId: Int) {
        val res = post(
            "api/admin-accounts.php",
            mapOf(
                "action" to "delete_user",
                "account_id" to accountId.toString(),
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't delete the account.")
        }
    }

    /**
     * Build an export of the call history for the last [days] in [format] and return
     * its download URL.
     */
    suspend fun exportCalls(days: Int, format: ExportFormat): String {
        val res = post(
            "api/admin-export-calls.php",
            mapOf(
                "days" to days.toString(),
                "format" to format.serverValue,
            ),
        )
        if (!res.get("ok").bool) {
            throw P4Exception.Server(res.get("msg").string ?: "Couldn't build the export.")
        }
        return res.get("url").string
            ?: throw P4Exception.Server(
                "The export finished but returned no file.",
            )
    }

    /** Send a support message. */
    suspend fun contactSupport(subject: String, body: String) {
        val result = post("api/contact-support.php", mapOf("subject" to subject, "message" to body))
        if (!result.get("ok").bool) {
            throw P4Exception.Server(result.get("msg").string ?: "Couldn't send your message.")
        }
    }

    // ── Notify Others (family buttons) ─────────────────────────────────

    /** The Notify Others state. */
    suspend fun fetchFamilyNotifyState(): FamilyNotifyState {
        val result = get("api/family-notify-state.php")
        if (!result.get("ok").bool) {
            throw P4Exception.Server(result.get("msg").string ?: "Couldn't load Notify Others.")
        }
        return FamilyNotifyState.from(result)
    }

    /**
     * One change via `api/save-family-notify.php`, with an optional [label] and [slot].
     * Returns the `code` from the response when it is not blank, otherwise null.
     */
    suspend fun saveFamilyNotify(
        action: String,
        label: String? = null,
        slot: Int? = null,
    ): String? {
        val form = mutableMapOf("action" to action)
        label?.let { form["label"] = it }
        slot?.let { form["slot"] = it.toString() }
        val result = post("api/save-family-notify.php", form)
        if (!result.get("ok").bool) {
            throw P4Exception.Server(result.get("msg").string ?: "Couldn't save that change.")
        }
        return result.get("code").string?.takeIf { it.isNotBlank() }
    }

    /** The family status via `api/family-status.php`. */
    suspend fun fetchFamilyStatus(): FamilyStatus {
        val result = get("api/family-status.php")
        if (!result.get("ok").bool) {
            throw P4Exception.Server(result.get("msg").string ?: "Couldn't load the status.")
        }
        return FamilyStatus.from(result)
    }

    /** Push settings via `api/family-push-info.php`. */
    suspend fun fetchFamilyPushInfo(): FamilyPushInfo? =
        FamilyPushInfo.from(get("api/family-push-info.php"))

    /** Register [playerId] for family push notifications. */
    suspend fun registerFamilyPush(playerId: String) {
        post("api/register-family-push.php", mapOf("player_id" to playerId))
    }
}
