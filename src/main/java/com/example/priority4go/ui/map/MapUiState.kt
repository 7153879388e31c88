package com.example.priority4go.ui.map

import com.example.priority4go.core.model.Hydrant
import com.example.priority4go.ui.calls.PreplanBanner

/**
 * nearestMeters is recomputed on each read. Hydrants without a distance are ignored, and an empty
 * list gives null.
 */
data class MapUiState(
    val loading: Boolean = false,
    val hydrants: List<Hydrant> = emptyList(),
    val hydrantsFailed: Boolean = false,   // true when the hydrant search failed
    val banner: PreplanBanner? = null,   // set when the address has a preplan
) {
    /** Distance (m) to the nearest listed hydrant, or null if none has a distance. */
    val nearestMeters: Double?
        get() = hydrants.mapNotNull { it.distanceMeters }.minOrNull()
}
