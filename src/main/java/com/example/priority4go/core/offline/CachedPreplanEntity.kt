/*
 * Caches one pre-plan per survey in Room, holding summary fields as columns for listing and the
 * raw detail and photo JSON as text, plus a PDF flag. toSummary rebuilds a PreplanSummary from
 * those columns alone.
 */
package com.example.priority4go.core.offline

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.priority4go.core.model.PreplanSummary

/**
 * surveyId is the primary key, so upserting a survey already cached replaces its whole row under
 * the DAO's REPLACE strategy.
 */
@Entity(tableName = "cached_preplans")
data class CachedPreplanEntity(
    @PrimaryKey val surveyId: Int,
    val buildingName: String?,
    val buildingAddress: String?,
    val latitude: Double?,
    val longitude: Double?,
    val hasHazards: Boolean,
    val canViewSecure: Boolean,
    /** Raw detail JSON. */
    val detailJson: String?,
    /** Raw photos JSON array. */
    val photosJson: String?,
    val hasPdf: Boolean,
    val updatedAt: Long,
)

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
