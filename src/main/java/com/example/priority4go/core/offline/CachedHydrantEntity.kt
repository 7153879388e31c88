/*
 * Caches one hydrant row in Room, keeping coordinates and service state as columns beside the full
 * row JSON that toHydrant parses back.
 */
package com.example.priority4go.core.offline

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.priority4go.core.model.Hydrant
import com.example.priority4go.core.network.JsonValue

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

/**
 * Yields null when no JSON was stored; otherwise parses the text with JsonValue and builds the
 * Hydrant through Hydrant.from.
 */
fun CachedHydrantEntity.toHydrant(): Hydrant? = json?.let { Hydrant.from(JsonValue.parse(it)) }
