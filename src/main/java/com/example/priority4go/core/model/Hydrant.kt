/*
 * Models a fire hydrant record read from a JSON object and finds which of a list of hydrants lies
 * closest to a given point. from() maps each snake_case key onto a field and rejects only records
 * without an integer id. nearestTo keeps hydrants that pass hasCoordinates, measures each with
 * metersFrom and returns the one with the smallest distance. Because metersFrom returns the server
 * distance when present, the ranking can use it instead of the passed point.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.location.haversineMeters
import com.example.priority4go.core.network.JsonValue

/** A fire hydrant from the api. distanceMeters is the server-supplied distance, when present. */
data class Hydrant(
    val id: Int,
    val hydrantId: String?,
    val address: String?,
    val municipality: String?,
    val latitude: Double?,
    val longitude: Double?,
    val inService: Boolean,
    val operationalStatus: String?,
    val physicalCondition: String?,
    val staticPressurePsi: Double?,
    val residualPressurePsi: Double?,
    val flowPressurePsi: Double?,
    val inspectionDate: String?,
    val comments: String?,
    val distanceMeters: Double?,
) {
    /**
     * A null or empty hydrantId both fall back to the literal label.
     */
    val displayName: String get() = hydrantId?.takeIf { it.isNotEmpty() } ?: "Hydrant"

    /**
     * Exactly (0.0, 0.0) counts as unpositioned; a point such as (0.0, 5.0) still counts as
     * positioned.
     */
    val hasCoordinates: Boolean
        get() = latitude != null && longitude != null && (latitude != 0.0 || longitude != 0.0)

    /** Meters from a point. Uses the server distance when present, else
     * computes it from the coordinates. */
    fun metersFrom(latitude: Double, longitude: Double): Double? {
        // A server distance wins even when this hydrant has no coordinates and regardless of the
        // point passed in.
        distanceMeters?.let { return it }
        val lat = this.latitude ?: return null
        val lng = this.longitude ?: return null
        // The caller's point is passed first and the hydrant's second; without valid coordinates
        // the result is null.
        return if (hasCoordinates) haversineMeters(latitude, longitude, lat, lng) else null
    }

    companion object {
        fun from(json: JsonValue): Hydrant? {
            // Only a missing or non-integer id rejects the record, while every other field may
            // come back null.
            val id = json["id"].int ?: return null
            return Hydrant(
                id = id,
                hydrantId = json["hydrant_id"].string,
                address = json["address"].string,
                municipality = json["municipality"].string,
                latitude = json["latitude"].double,
                longitude = json["longitude"].double,
                inService = json["in_service"].bool,
                operationalStatus = json["operational_status"].string,
                physicalCondition = json["physical_condition"].string,
                staticPressurePsi = json["static_pressure_psi"].double,
                residualPressurePsi = json["residual_pressure_psi"].double,
                flowPressurePsi = json["flow_pressure_psi"].double,
                inspectionDate = json["inspection_date"].string,
                comments = json["comments"].string,
                distanceMeters = json["distance_m"].double,
            )
        }
    }
}

/** The closest positioned hydrant to a point. */
fun List<Hydrant>.nearestTo(latitude: Double, longitude: Double): Hydrant? =
    filter { it.hasCoordinates }
        .mapNotNull { hydrant -> hydrant.metersFrom(latitude, longitude)?.let { hydrant to it } }
        .minByOrNull { it.second }
        ?.first
