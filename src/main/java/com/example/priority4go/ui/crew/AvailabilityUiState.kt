package com.example.priority4go.ui.crew

import com.example.priority4go.core.model.CrewAvailabilityEntry

/**
 * UI state for the crew availability list.
 *
 *  - [filter] narrows to available / unavailable crew (client-side over the loaded list).
 */
data class AvailabilityUiState(
    val loaded: Boolean = false,
    val crew: List<CrewAvailabilityEntry> = emptyList(),
    val atLabel: String? = null,
    val error: String? = null,
    val showNow: Boolean = false,
    val filter: AvailabilityFilter = AvailabilityFilter.ALL,
) {
    /** The crew matching the current filter, in the loaded order. */
    val filtered: List<CrewAvailabilityEntry>
        get() = when (filter) {
            AvailabilityFilter.ALL -> crew
            AvailabilityFilter.AVAILABLE -> crew.filter { it.isAvailable }
            // AVAILABLE and UNAVAILABLE split the crew exactly, so their sizes always add up to
            // crew.size.
            AvailabilityFilter.UNAVAILABLE -> crew.filterNot { it.isAvailable }
        }

    /**
     * Counts the whole loaded list, not filtered, so it stays the same whatever filter is chosen.
     */
    val availableCount: Int get() = crew.count { it.isAvailable }
}
