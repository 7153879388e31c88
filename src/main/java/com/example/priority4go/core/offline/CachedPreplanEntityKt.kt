package com.example.priority4go.core.offline

import com.example.priority4go.core.model.PreplanSummary

/** The cache keeps no distance, so it is null here. */
fun CachedPreplanEntity.toSummary() = PreplanSummary(
    id = surveyId,
    buildingName = buildingName,
    buildingAddress = buildingAddress,
    latitude = latitude,
    longitude = longitude,
    distanceMeters = null,
    hasHazards = hasHazards,
    canViewSecure = canViewSecure,
)
