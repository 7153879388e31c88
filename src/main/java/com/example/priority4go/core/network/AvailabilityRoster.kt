/*
 * Bundles crew availability entries with an optional label that may be null.
 */
package com.example.priority4go.core.network

import com.example.priority4go.core.model.CrewAvailabilityEntry

data class AvailabilityRoster(
    val atLabel: String?,
    val crew: List<CrewAvailabilityEntry>,
)
