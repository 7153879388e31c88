package com.example.priority4go.ui.calls

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.calls.CallPoller
import com.example.priority4go.core.location.LocationProvider
import com.example.priority4go.core.model.AddressMatcher
import com.example.priority4go.core.model.Call
import com.example.priority4go.core.model.CallPayload
import com.example.priority4go.core.model.ResponderEntry
import com.example.priority4go.core.model.ResponseType
import com.example.priority4go.core.network.P4Client
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Thin coordinator over [CallPoller]. The poller owns the shared state;
 * the ViewModel forwards lifecycle calls, owns the response submit state,
 * and delegates the actual submission to the poller.
 */
class CallsViewModel(application: Application) : AndroidViewModel(application) {

    private val client = P4Client.get(application)
    private val location = LocationProvider.get(application)
    val poller: CallPoller = CallPoller.get(application)

    // ── Poller-backed state (pass-throughs) ───────────────────────────────────
    val payload: StateFlow<CallPayload?> = poller.payload
    val isOffline: StateFlow<Boolean> = poller.isOffline
    val responseWindowOpen: StateFlow<Boolean> = poller.responseWindowOpen
    val responsesByCall: StateFlow<Map<Int, List<ResponderEntry>>> = poller.responsesByCall
    val myResponseByCall: StateFlow<Map<Int, Int>> = poller.myResponseByCall
    val localCallById: StateFlow<Map<Int, String>> = poller.localCallById
    val selectedCallId: StateFlow<Int?> = poller.selectedCallId
    val nameByFFNo: StateFlow<Map<String, String>> = poller.nameByFFNo

    /**
     * Which response type is being submitted. Non-null while the submission
     * is in flight.
     */
    private val _submittingTypeId = MutableStateFlow<Int?>(null)
    val submittingTypeId: StateFlow<Int?> = _submittingTypeId.asStateFlow()

    /**
     * Error text from the last submit, set from each submit's result and
     * cleared by [clearSubmitError].
     */
    private val _submitError = MutableStateFlow<String?>(null)
    val submitError: StateFlow<String?> = _submitError.asStateFlow()

    /**
     * Non-null while a "change response" confirmation is pending (call has
     * an existing response and a DIFFERENT type was tapped).
     */
    private val _pendingChange = MutableStateFlow<ResponseType?>(null)
    val pendingChange: StateFlow<ResponseType?> = _pendingChange.asStateFlow()

    /**
     * Preplan banner state. Keyed by call id. Absent key ⇒ no banner / not
     * yet checked. Populated asynchronously.
     */
    private val _preplanBanners = MutableStateFlow<Map<Int, PreplanBanner>>(emptyMap())
    val preplanBanners: StateFlow<Map<Int, PreplanBanner>> = _preplanBanners.asStateFlow()

    /** Call ids already checked — guards against re-querying the same call. */
    private val checkedCallIds = mutableSetOf<Int>()

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun start() = poller.start()
    fun stop() = poller.stop()

    fun select(callId: Int) = poller.select(callId)
    fun jumpToNewest() = poller.jumpToNewest()
    suspend fun refresh() = poller.refresh()

    // ── Submit-with-spinner + change-response confirm ─────────────────────────

    /**
     * Tap-target dispatch. If the selected call already has THIS response on
     * file, no-op (already responded). If it has a DIFFERENT response, ask
     * for confirmation. Otherwise submit immediately.
     */
    fun onResponseTap(type: ResponseType) {
        // A tap while any submission is in flight is dropped, so it can't open a change dialog or
        // start a second submit.
        if (_submittingTypeId.value != null) return
        val selected = poller.selectedCall ?: return
        val callId = selected.id
        val currentTypeId = poller.myResponseTypeId(callId)
        when {
            currentTypeId == null -> submit(type)
            currentTypeId == type.id -> { /* already responded — no-op */ }
            else -> _pendingChange.value = type
        }
    }

    /** User confirmed the change-response dialog. Submits the pending type. */
    fun confirmPendingChange() {
        val type = _pendingChange.value ?: return
        // Cleared before submitting, so the dialog closes even if a submission is already in
        // flight.
        _pendingChange.value = null
        submit(type)
    }

    /** User dismissed the change-response dialog. */
    fun cancelPendingChange() {
        _pendingChange.value = null
    }

    fun clearSubmitError() {
        _submitError.value = null
    }

    fun currentResponseLabel(): String? {
        val selected = poller.selectedCall ?: return null
        val currentTypeId = poller.myResponseTypeId(selected.id) ?: return null
        val responseTypes = payload.value?.responseTypes ?: return null
        // Returns null if the type id is not among the payload's response types.
        return responseTypes.firstOrNull { it.id == currentTypeId }?.label
    }

    // ── Internal submit ───────────────────────────────────────────────────────

    private fun submit(type: ResponseType) {
        // confirmPendingChange reaches here without the tap check, so this guard alone keeps one
        // submission at a time.
        if (_submittingTypeId.value != null) return
        // Set before launching so a tap arriving before the coroutine runs already sees the
        // submission as in flight.
        _submittingTypeId.value = type.id
        viewModelScope.launch {
            // A null coordinate sends null latitude and longitude.
            val coord = if (type.needsLocation) location.currentCoordinate() else null
            val err = poller.submitResponse(type.id, coord?.first, coord?.second)
            // Overwritten by every submit, so a null result clears an earlier error.
            _submitError.value = err
            // Cleared only after the error is stored, so the UI never shows idle with a stale
            // error.
            _submittingTypeId.value = null
        }
    }

    /**
     * Call-card preplan lookup, run once per call id via [checkedCallIds].
     * Searches preplans around the call's coordinates with a radius of 300
     * and shows a direct match if one has the call's address, otherwise the
     * number of nearby preplans. A failed search counts as no results.
     */
    fun checkPreplans(call: Call?) {
        if (call == null) return
        val lat = call.latitude ?: return
        val lng = call.longitude ?: return
        // The id is marked before the search, so an empty or failed search is never retried, and a
        // repeat call for the same id is ignored. Calls without coordinates return earlier and are
        // never marked.
        if (!checkedCallIds.add(call.id)) return
        viewModelScope.launch {
            val results = runCatching { client.searchPreplans(lat, lng, 300) }
                .getOrDefault(emptyList())
            // No entry is written, so the key stays absent and no banner shows.
            if (results.isEmpty()) return@launch
            // The first match in result order wins, even if several match.
            val direct = results.firstOrNull {
                AddressMatcher.matches(call.address, it.buildingAddress)
            }
            val banner = if (direct != null) {
                PreplanBanner.Direct(surveyId = direct.id, name = direct.displayName)
            } else {
                PreplanBanner.Nearby(count = results.size)
            }
            // Merges into the latest map, keeping other calls' banners.
            _preplanBanners.update { it + (call.id to banner) }
        }
    }
}
