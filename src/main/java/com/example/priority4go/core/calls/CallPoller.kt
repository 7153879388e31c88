package com.example.priority4go.core.calls

import android.content.Context
import com.example.priority4go.core.model.Call
import com.example.priority4go.core.model.CallPayload
import com.example.priority4go.core.model.ResponderEntry
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.network.P4Exception
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared call-alert state. Polls the server for the latest call payload, hydrates
 * response pips per call, the current crew's own response, local call numbers and
 * names, and the response window, so every screen acts on the same live data.
 *
 * The poll job lives in a long-lived [scope] and runs independently of which screen
 * is composed.
 *
 * Obtain via [CallPoller.get].
 */
class CallPoller private constructor(context: Context) {

    private val client = P4Client.get(context)
    /**
     * SupervisorJob keeps one failed child (a select or poll coroutine) from cancelling the scope.
     * Main.immediate means every state update runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pollJob: Job? = null

    private val _payload = MutableStateFlow<CallPayload?>(null)
    /** Latest fetched payload. null until first fetch. */
    val payload: StateFlow<CallPayload?> = _payload.asStateFlow()

    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    private val _selectedCallId = MutableStateFlow<Int?>(null)
    /** The call the crew is currently viewing. */
    val selectedCallId: StateFlow<Int?> = _selectedCallId.asStateFlow()

    private val _responsesByCall = MutableStateFlow<Map<Int, List<ResponderEntry>>>(emptyMap())
    /** Crew response pips per call id, hydrated on each poll. */
    val responsesByCall: StateFlow<Map<Int, List<ResponderEntry>>> = _responsesByCall.asStateFlow()

    private val _myResponseByCall = MutableStateFlow<Map<Int, Int>>(emptyMap())
    /** The current crew's own response type id per call id. */
    val myResponseByCall: StateFlow<Map<Int, Int>> = _myResponseByCall.asStateFlow()

    private val _localCallById = MutableStateFlow<Map<Int, String>>(emptyMap())
    /** External call key (`LocalCall`) per call id. */
    val localCallById: StateFlow<Map<Int, String>> = _localCallById.asStateFlow()

    private val _nameByFFNo = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Roster name per ff number, for resolving responder names. */
    val nameByFFNo: StateFlow<Map<String, String>> = _nameByFFNo.asStateFlow()

    private val _responseWindowOpen = MutableStateFlow(false)
    /** See [computeResponseWindowOpen] for the exact derivation. */
    val responseWindowOpen: StateFlow<Boolean> = _responseWindowOpen.asStateFlow()

    /**
     * The call currently being acted on — the one the crew selected, falling back to the
     * payload's call, then the first active call.
     */
    val selectedCall: Call?
        get() {
            val p = _payload.value ?: return null
            val byId = _selectedCallId.value
            if (byId != null) {
                p.activeCalls.find { it.id == byId }?.let { return it }
            }
            // This fallback is used when the selected id is absent from activeCalls.
            return p.call ?: p.activeCalls.firstOrNull()
        }

    /** Crew responses received so far for a given call id. */
    fun responses(callId: Int): List<ResponderEntry> = _responsesByCall.value[callId] ?: emptyList()

    /** The current crew's own response type id for a given call id, if any. */
    fun myResponseTypeId(callId: Int): Int? = _myResponseByCall.value[callId]

    /** External call key for a call id. */
    fun localCall(callId: Int): String? = _localCallById.value[callId]

    /** Full name for a crew member's ff number, else null. */
    fun name(forFFNo: String): String? = _nameByFFNo.value[forFFNo]

    /** User picked a specific call. */
    fun select(callId: Int) {
        // Re-selecting the current call does nothing, so it is not marked viewed again.
        if (_selectedCallId.value == callId) return
        _selectedCallId.value = callId
        // Tell the backend this call was viewed, then refresh.
        scope.launch {
            client.markCallViewed(callId)
            refresh()
        }
    }

    /** Move the selection to the newest call. */
    fun jumpToNewest() {
        val p = _payload.value ?: return
        // The first active call is taken as the newest, with the payload's call as a fallback.
        val next = p.activeCalls.firstOrNull() ?: p.call ?: return
        select(next.id)
    }

    /** Start the independent poll. Idempotent. */
    fun start() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // The delay starts after refresh returns, so each cycle is 4 s plus the fetch time.
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Stop the poll. */
    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Fetch the latest payload once and update all state: call list, per-call responses,
     * own response, local call numbers, names, and the response window.
     */
    suspend fun refresh() {
        try {
            val fresh = client.fetchCallPayload(_selectedCallId.value)
            // The call this payload's responses belong to.
            val currentCallId = fresh.call?.id ?: _selectedCallId.value
            if (currentCallId != null) {
                // Emit only when the responses actually changed.
                if (_responsesByCall.value[currentCallId] != fresh.responses) {
                    _responsesByCall.update { it + (currentCallId to fresh.responses) }
                }
                // A null here never clears a response already recorded for this call, including
                // the one set in submitResponse.
                fresh.myResponseTypeId?.let { mine ->
                    _myResponseByCall.update { it + (currentCallId to mine) }
                }
            }
            // Emit the payload only when it changed.
            if (fresh != _payload.value) _payload.value = fresh
            // This is recomputed on every poll even when the payload is unchanged, because the
            // result depends on the current time.
            _responseWindowOpen.value = computeResponseWindowOpen(fresh)
            _isOffline.value = false

            // Resolve the external call keys for every id in this payload, and names.
            val ids = fresh.activeCalls.map { it.id } + listOfNotNull(fresh.call?.id)
            // If either lookup throws, the catch below sets offline, even though the payload above
            // has already been applied.
            loadLocalCallNumbers(ids)
            loadRosterNames()
        } catch (e: P4Exception.NotAuthenticated) {
            // Stopping first keeps the loop from re-polling while signed out. When this runs
            // inside the poll job, it cancels that job.
            stop()
            onAuthFailure?.invoke()
        } catch (e: CancellationException) {
            // A stopped poll is not a lost connection.
            throw e
        } catch (e: Exception) {
            _isOffline.value = true
        }
    }

    /** Late-bound auth-failure callback so the host can return to sign-in. */
    var onAuthFailure: (() -> Unit)? = null

    private suspend fun loadLocalCallNumbers(callIds: List<Int>) {
        val known = _localCallById.value
        // Only ids missing from the cache are requested. Entries are never evicted.
        val unknown = callIds.distinct().filter { it !in known }
        if (unknown.isEmpty()) return
        val fetched = client.fetchCallMeta(unknown)
        if (fetched.isNotEmpty()) _localCallById.update { it + fetched }
    }

    private suspend fun loadRosterNames() {
        // Names load once. A non-empty map is never refreshed, but an empty or failed result is
        // retried on the next poll.
        if (_nameByFFNo.value.isNotEmpty()) return
        // A roster failure yields no names. It never marks the poller offline.
        val roster = runCatching { client.fetchAvailabilityRoster() }.getOrNull() ?: return
        val names = roster.crew.associate { it.ffNo to it.name }
        if (names.isNotEmpty()) _nameByFFNo.value = names
    }

    /**
     * Responding is open while the selected call is active and the current time is before
     * the call's `receivedAt` plus `updateTimeMinutes`. With no time limit or no
     * `receivedAt`, an active call is always open.
     */
    private fun computeResponseWindowOpen(payload: CallPayload): Boolean {
        val call = selectedCallIn(payload) ?: return false
        if (!call.isActive) return false
        // Zero or negative means there is no time limit.
        if (payload.updateTimeMinutes <= 0) return true
        val receivedAt = call.receivedAt ?: return true
        // The Long literal keeps the product in Long arithmetic. For example, 15 minutes gives
        // receivedAt + 900_000 ms.
        val windowEndMs = receivedAt.time + payload.updateTimeMinutes * 60_000L
        return System.currentTimeMillis() < windowEndMs
    }

    /** The call the crew selected, falling back to the call named by the payload. */
    private fun selectedCallIn(payload: CallPayload): Call? {
        // This uses the same fallback order as selectedCall, but applied to the given payload.
        val byId = _selectedCallId.value
        if (byId != null) {
            payload.activeCalls.find { it.id == byId }?.let { return it }
        }
        return payload.call ?: payload.activeCalls.firstOrNull()
    }

    /**
     * Submit the crew's response for the currently selected call, with an optional
     * location. On success it re-fetches the payload.
     *
     * Returns a user-facing failure message on error (caller shows it), or null on success.
     */
    suspend fun submitResponse(responseTypeId: Int, latitude: Double?, longitude: Double?): String? {
        val call = selectedCall ?: return "No active call."
        return try {
            val clientId = UUID.randomUUID().toString()
            val result = client.submitResponse(call.id, responseTypeId, latitude, longitude, clientId)
            val ok = result["ok"].bool
            if (!ok) {
                result["msg"].string ?: "Response was not accepted."
            } else {
                // This is set before the refresh so the UI shows it at once. A later poll with a
                // different value overwrites it.
                _myResponseByCall.update { it + (call.id to responseTypeId) }
                // refresh handles its own errors, so a failed refresh still reports success here.
                refresh()
                null
            }
        } catch (e: P4Exception.NotAuthenticated) {
            onAuthFailure?.invoke()
            "Signed out."
        } catch (e: Exception) {
            "Couldn't send your response — check your connection."
        }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 4_000L

        @Volatile private var INSTANCE: CallPoller? = null

        /** Process-wide singleton so every tab observes the same alert state. */
        fun get(context: Context): CallPoller =
            INSTANCE ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                INSTANCE ?: CallPoller(context.applicationContext).also { INSTANCE = it }
            }
    }
}
