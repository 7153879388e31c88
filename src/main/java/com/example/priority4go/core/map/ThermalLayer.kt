package com.example.priority4go.core.map

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Decides when to fetch the thermal layer for the nearest active call.
 *
 * Only the nearest call is ever hot. Each newly-nearest call gets a single
 * silent probe; the toggle appears only on a non-empty response. Once the
 * user has toggled the layer on, it stays on for every new nearest call.
 */
class ThermalLayer(
    private val scope: CoroutineScope,
    private val fetch: suspend (latitude: Double, longitude: Double) -> List<ThermalDetection>?,
) {
    private val _state = MutableStateFlow(ThermalUiState())
    val state: StateFlow<ThermalUiState> = _state.asStateFlow()

    private var target: Target? = null
    private var job: Job? = null
    private val probed = mutableSetOf<Int>()

    /** "Nearest call changed". Idempotent for the current target. */
    fun onCall(callId: Int, latitude: Double, longitude: Double) {
        // A repeat for the current call id returns here even if its coordinates differ, so the
        // first anchor is kept.
        if (target?.callId == callId) return
        val next = Target(callId, latitude, longitude)
        target = next
        job?.cancel()

        // Enabled carries over from the previous call, so once on, the overlay fetches for every
        // new nearest call.
        if (_state.value.enabled) {
            fetchVisible(next)
        } else {
            _state.value = ThermalUiState(anchorLatitude = latitude, anchorLongitude = longitude)
            // Each call id is probed at most once; the set is never cleared, so returning to an
            // earlier call skips the probe.
            if (probed.add(callId)) probe(next)
        }
    }

    /** There is no nearest call anymore. */
    fun onNoCall() {
        target = null
        job?.cancel()
        _state.value = ThermalUiState()
    }

    /** Switches the overlay on or off for the current call. */
    fun toggle() {
        val current = target ?: return
        job?.cancel()
        // A manual toggle counts as this call's probe, so no automatic probe runs for it later.
        probed.add(current.callId)

        if (_state.value.enabled) {
            _state.value = ThermalUiState(
                enabled = false,
                anchorLatitude = current.latitude,
                anchorLongitude = current.longitude,
            )
        } else {
            fetchVisible(current)
        }
    }

    private fun fetchVisible(call: Target) {
        _state.value = ThermalUiState(
            enabled = true,
            loading = true,
            anchorLatitude = call.latitude,
            anchorLongitude = call.longitude,
        )
        job = scope.launch {
            val detections = attempt(call)
            // Target is a data class, so a result for a call that was replaced or cleared during
            // the fetch is dropped.
            if (target != call) return@launch

            _state.value = when {
                detections != null ->
                    _state.value.copy(loading = false, failed = false, detections = detections)

                else ->
                    _state.value.copy(loading = false, failed = true, detections = emptyList())
            }
        }
    }

    private fun probe(call: Target) {
        job = scope.launch {
            // A failed probe stays silent and never shows a failed state.
            val detections = attempt(call) ?: return@launch
            // Only worth the button if there is actually something to show,
            // and only if this call is still the one in front of the user.
            if (target != call || _state.value.enabled || detections.isEmpty()) return@launch

            // The layer stays off: the detections offer the toggle, and only the user turns it on.
            _state.value = ThermalUiState(
                detections = detections,
                anchorLatitude = call.latitude,
                anchorLongitude = call.longitude,
            )
        }
    }

    private suspend fun attempt(call: Target): List<ThermalDetection>? =
        try {
            fetch(call.latitude, call.longitude)
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of being reported as a failed
            // fetch.
            throw e
        } catch (_: Exception) {
            null
        }

    private data class Target(val callId: Int, val latitude: Double, val longitude: Double)
}
