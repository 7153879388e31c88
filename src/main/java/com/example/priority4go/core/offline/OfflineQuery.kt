package com.example.priority4go.core.offline

import com.example.priority4go.core.location.haversineMeters
import com.example.priority4go.core.model.PreplanSummary

/**
 * Pure query logic the offline store applies to its cached pre-plans. Nothing here
 * touches the network; callers pass in the cached set.
 */
object OfflineQuery {
    /**
     * Search the cached pre-plans.
     *
     * - Text present (non-empty): case-insensitive substring match against building
     *   name OR address, ordered alphabetically by display name.
     * - Else a location present: compute the haversine distance of every record with
     *   coordinates, keep those within [radiusMeters], and order by distance ascending.
     * - Else: every cached record, ordered alphabetically by display name.
     */
    fun search(
        all: List<PreplanSummary>,
        text: String?,
        nearLat: Double?,
        nearLng: Double?,
        radiusMeters: Double,
    ): List<PreplanSummary> {
        // Text takes priority over location. A whitespace-only string still counts as text and is
        // matched literally.
        if (!text.isNullOrEmpty()) {
            // Both sides are lowercased so matching ignores case. A record with a null name and a
            // null address never matches.
            val needle = text.lowercase()
            return all
                .filter { summary ->
                    summary.buildingName?.lowercase()?.contains(needle) == true ||
                        summary.buildingAddress?.lowercase()?.contains(needle) == true
                }
                .sortedBy { it.displayName }
        }

        // Both coordinates are required. If only one is given, the search falls through to the
        // full alphabetical list.
        if (nearLat != null && nearLng != null) {
            return all
                .mapNotNull { summary ->
                    val lat = summary.latitude
                    val lng = summary.longitude
                    // Records missing either coordinate are dropped from a location search, not
                    // sorted last.
                    if (lat == null || lng == null) {
                        null
                    } else {
                        val distance = haversineMeters(nearLat, nearLng, lat, lng)
                        // The bound is inclusive, so a record exactly at radiusMeters is kept.
                        if (distance <= radiusMeters) {
                            // Only the returned copy carries the distance. The cached record
                            // itself is not changed.
                            summary.copy(distanceMeters = distance)
                        } else {
                            null
                        }
                    }
                }
                .sortedBy { it.distanceMeters }
        }

        return all.sortedBy { it.displayName }
    }
}
