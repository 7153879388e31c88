/*
 * State of the My Schedule tab; loaded tells an unfetched list from an empty one.
 */
package com.example.priority4go.ui.crew

import com.example.priority4go.core.model.AvailabilityBlock

data class MyScheduleUiState(
    val loaded: Boolean = false,
    val blocks: List<AvailabilityBlock> = emptyList(),
    val error: String? = null,
    val saving: Boolean = false,
)
