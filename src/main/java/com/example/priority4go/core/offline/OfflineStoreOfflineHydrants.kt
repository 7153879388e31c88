/*
 * Finds cached hydrants near a point in two stages: a cheap rectangular bounds query to the DAO,
 * then an exact haversine check that trims that rectangle down to the circle.
 */
package com.example.priority4go.core.offline

import com.example.priority4go.core.location.haversineMeters
import com.example.priority4go.core.model.Hydrant
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

internal const val METERS_PER_DEGREE_LATITUDE = 111_320.0

/**
 * Cached hydrants inside a box around ([latitude], [longitude]) that
 * contains the [radiusMeters] circle, filtered to the circle.
 */
internal suspend fun OfflineStore.offlineHydrantsInBounds(
    latitude: Double,
    longitude: Double,
    radiusMeters: Double,
): List<Hydrant> {
    val latDelta = radiusMeters / METERS_PER_DEGREE_LATITUDE
    // A degree of longitude shrinks by cos(latitude), and the 0.01 floor keeps the divisor nonzero
    // near the poles; at 60° a 1,000 m radius gives about 0.018° of longitude against 0.009° of
    // latitude.
    val lngDelta = radiusMeters /
        (METERS_PER_DEGREE_LATITUDE * max(0.01, abs(cos(Math.toRadians(latitude)))))
    val rows = dao.getHydrantsInBounds(
        latitude - latDelta,
        latitude + latDelta,
        longitude - lngDelta,
        longitude + lngDelta,
    )
    // Drops rows without coordinates and box corners that lie beyond the radius.
    return rows.mapNotNull { row ->
        val lat = row.latitude ?: return@mapNotNull null
        val lng = row.longitude ?: return@mapNotNull null
        if (haversineMeters(latitude, longitude, lat, lng) > radiusMeters) {
            return@mapNotNull null
        }
        row.toHydrant()
    }
}
