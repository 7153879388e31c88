/*
 * Reads and writes the two offline cache tables: pre-plans are listed by building name, fetched by
 * survey id, upserted whole or patched in their media columns, while hydrants are upserted in
 * batches and found by lat/lng box. Hydrants with a null coordinate never match the box query.
 * clearAll empties both tables together, and observePreplanCount streams the pre-plan count.
 */
package com.example.priority4go.core.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDao {

    // ---- Pre-plans ----

    @Query("SELECT * FROM cached_preplans ORDER BY buildingName")
    suspend fun getAllPreplans(): List<CachedPreplanEntity>

    /**
     * Returns null when no row has this survey id.
     */
    @Query("SELECT * FROM cached_preplans WHERE surveyId = :surveyId")
    suspend fun getPreplan(surveyId: Int): CachedPreplanEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPreplan(preplan: CachedPreplanEntity)

    @Query("DELETE FROM cached_preplans")
    suspend fun deleteAllPreplans()

    /** Patch just the media columns. */
    @Query("UPDATE cached_preplans SET photosJson = :photosJson, hasPdf = :hasPdf, updatedAt = :updatedAt WHERE surveyId = :surveyId")
    suspend fun updateMedia(surveyId: Int, photosJson: String?, hasPdf: Boolean, updatedAt: Long)

    // ---- Hydrants ----

    /** Hydrants within a lat/lng box. */
    @Query("SELECT * FROM cached_hydrants WHERE latitude BETWEEN :minLat AND :maxLat AND longitude BETWEEN :minLng AND :maxLng")
    suspend fun getHydrantsInBounds(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double): List<CachedHydrantEntity>

    @Query("SELECT * FROM cached_hydrants WHERE rowId = :rowId LIMIT 1")
    suspend fun getHydrant(rowId: Int): CachedHydrantEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHydrants(hydrants: List<CachedHydrantEntity>)

    @Query("DELETE FROM cached_hydrants")
    suspend fun deleteAllHydrants()

    // ---- Bulk ----

    @Transaction
    suspend fun clearAll() {
        // Both deletes share one transaction, so if either fails neither table is left emptied
        // alone.
        deleteAllPreplans()
        deleteAllHydrants()
    }

    /**
     * Not suspend: the Flow emits again whenever cached_preplans changes.
     */
    @Query("SELECT COUNT(*) FROM cached_preplans")
    fun observePreplanCount(): Flow<Int>
}
