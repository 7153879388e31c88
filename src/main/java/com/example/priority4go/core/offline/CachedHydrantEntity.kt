package com.example.priority4go.core.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows with null latitude or longitude never match the bounds query.
 */
@Entity(tableName = "cached_hydrants")
data class CachedHydrantEntity(
    @PrimaryKey val rowId: Int,
    val latitude: Double?,
    val longitude: Double?,
    val inService: Boolean,
    /** Full raw row JSON — parsed by [Hydrant.from] when served. */
    val json: String?,
    val updatedAt: Long,
)
