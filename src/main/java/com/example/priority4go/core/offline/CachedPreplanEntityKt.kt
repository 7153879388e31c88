package com.example.priority4go.core.offline

import com.example.priority4go.core.model.PreplanSummary

/**
 * Status is always null here because the cache keeps no status column.
 */
fun CachedPreplanEntity.toSummary() = PreplanSummary(
    surveyId = surveyId,
    buildingName = buildingName,
    buildingAddress = buildingAddress,
    latitude = latitude,
    longitude = longitude,
    status = null,
    hasHazards = hasHazards,
    canViewSecure = canViewSecure,
)
