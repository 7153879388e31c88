package com.example.priority4go.ui.preplan

import com.example.priority4go.core.model.PreplanSummary

/** Everything the search screen renders. */
data class PreplanSearchState(
    val query: String = "",
    val results: List<PreplanSummary> = emptyList(),
    /** True when [results] came from the cache. */
    val usingCache: Boolean = false,
    val isSearching: Boolean = false,
    /** True once a search has completed at least once (distinguishes "no results" from "not searched"). */
    val hasLoadedOnce: Boolean = false,
    val radiusMeters: Double = DEFAULT_RADIUS_METERS,
    /** What the search radius is anchored to; null when there is none. */
    val anchor: PreplanAnchor? = null,
)
