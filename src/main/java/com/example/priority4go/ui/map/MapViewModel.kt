package com.example.priority4go.ui.map

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.map.FirmsService
import com.example.priority4go.core.map.ThermalLayer
import com.example.priority4go.core.map.ThermalUiState
import com.example.priority4go.core.model.AddressMatcher
import com.example.priority4go.core.model.Call
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.ui.calls.PreplanBanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Map state for the selected call: HYDRANTS (markers within [HYDRANT_RADIUS_METERS]),
 * the PRE-PLANS banner, and the thermal detections layer.
 */
class MapViewModel(application: Application) : AndroidViewModel(application) {

    private val client = P4Client.get(application)

    private val _state = MutableStateFlow(MapUiState())
    val state: StateFlow<MapUiState> = _state.asStateFlow()

    private val firms = FirmsService(System.getProperty("p4.firmsKey") ?: "YOUR_FIRMS_MAP_KEY")

    private val thermalLayer = ThermalLayer(viewModelScope, firms::detections)
    val thermal: StateFlow<ThermalUiState> = thermalLayer.state

    // Call the current state was loaded for, so the same call isn't fetched twice.
    private var loadedForCallId: Int? = null

    /** Points the thermal layer at [call], or clears it when there is no call with coordinates. */
    fun onCallSelected(call: Call?) {
        val lat = call?.latitude
        val lng = call?.longitude
        // Besides hasCoordinates, both values must be non-null before they reach the thermal
        // layer.
        if (call != null && call.hasCoordinates && lat != null && lng != null) {
            thermalLayer.onCall(call.id, lat, lng)
        } else {
            thermalLayer.onNoCall()
        }
    }

    fun toggleThermal() {
        thermalLayer.toggle()
    }

    /**
     * Fetches hydrants and pre-plans around [call]; does nothing for a null call, a call
     * without coordinates, or the call already loaded.
     */
    fun load(call: Call?) {
        if (call == null) return
        val lat = call.latitude ?: return
        val lng = call.longitude ?: return
        // The id is recorded before the fetch runs, so a call whose fetches failed is not fetched
        // again while it stays selected.
        if (loadedForCallId == call.id) return   // same call already loaded
        loadedForCallId = call.id
        // Both fetches are best-effort: a hydrant failure sets its flag, a pre-plan failure
        // simply leaves the banner empty.
        _state.value = MapUiState(loading = true)   // clear hydrants AND banner; show spinner
        viewModelScope.launch {
            val hydrants = runCatching { client.searchHydrants(lat, lng, HYDRANT_RADIUS_METERS) }
            // Another call was loaded meanwhile: its results are the ones to show.
            if (loadedForCallId != call.id) return@launch
            // Loading ends once hydrants arrive, before pre-plans are requested, so markers show
            // without waiting on the second fetch.
            _state.value = _state.value.copy(
                loading = false,
                hydrants = hydrants.getOrElse { emptyList() },
                hydrantsFailed = hydrants.isFailure,
            )
            // Pre-plans are searched within the same radius as hydrants.
            val plans = runCatching { client.searchPreplans(lat, lng, HYDRANT_RADIUS_METERS) }
            val near = plans.getOrNull().orEmpty()
            if (loadedForCallId != call.id) return@launch
            // A failed or empty pre-plan search leaves the banner as cleared when loading started.
            if (near.isNotEmpty()) {
                // The first pre-plan whose building address matches the call address wins; with no
                // match, the banner only counts the nearby plans.
                val direct = near.firstOrNull {
                    AddressMatcher.matches(call.address, it.buildingAddress)
                }
                _state.value = _state.value.copy(
                    banner = if (direct != null) {
                        PreplanBanner.Direct(direct.id, direct.displayName)
                    } else {
                        PreplanBanner.Nearby(near.size)
                    },
                )
            }
        }
    }

    companion object {
        const val HYDRANT_RADIUS_METERS = 300
    }
}
