package com.example.priority4go.core.map

/**
 * The state of the thermal overlay.
 */
data class ThermalUiState(
    val enabled: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val detections: List<ThermalDetection> = emptyList(),
    /** Coordinates the current data was fetched for. */
    val anchorLatitude: Double? = null,
    val anchorLongitude: Double? = null,
) {
    /** The overlay is on screen. */
    val loaded: Boolean
        get() = enabled && !loading && !failed

    /** How close the closest detection is to the anchored call. */
    val closestMeters: Double?
        get() {
            val lat = anchorLatitude ?: return null
            val lng = anchorLongitude ?: return null
            // Null when there is no anchor or no detections, since minOfOrNull yields null on an
            // empty list.
            return detections.minOfOrNull { it.distanceFrom(lat, lng) }
        }
}
