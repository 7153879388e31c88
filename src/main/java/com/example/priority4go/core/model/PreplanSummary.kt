package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

/**
 * One building preplan summary. Pure value type: no Android and no network.
 */
data class PreplanSummary(
    val id: Int,
    val buildingName: String?,
    val buildingAddress: String?,
    val latitude: Double?,
    val longitude: Double?,
    val distanceMeters: Double?,
    val hasHazards: Boolean,
    val canViewSecure: Boolean,
) {
    /** Best human title: name, else address, else a generated one. */
    val displayName: String
        get() = buildingName?.takeIf { it.isNotEmpty() }
            ?: buildingAddress?.takeIf { it.isNotEmpty() }
            ?: "Preplan #$id"

    companion object {
        /** Null when there is no `survey_id`. */
        fun from(json: JsonValue): PreplanSummary? {
            // Rows without a survey_id are skipped; every other field may be missing.
            val id = json["survey_id"].int ?: return null
            // distanceMeters is read from "distance_m" and stays null when the row has none.
            return PreplanSummary(
                id = id,
                buildingName = json["building_name"].string,
                buildingAddress = json["building_address"].string,
                latitude = json["latitude"].double,
                longitude = json["longitude"].double,
                distanceMeters = json["distance_m"].double,
                hasHazards = json["has_hazards"].bool,
                canViewSecure = json["can_view_secure"].bool,
            )
        }
    }
}
