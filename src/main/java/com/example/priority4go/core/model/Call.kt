/*
 * Converts one call object from server JSON into an immutable Call. Missing text fields get
 * defaults, and received_at is parsed through P4Date while the raw string is also kept. The
 * getters derive display flags and a list of unit names from the stored fields.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Date
import java.util.Date

/** A single call. */
data class Call(
    val id: Int,
    val agency: String?,
    val incidentType: String,
    val address: String,
    val crossStreets: String?,
    val latitude: Double?,
    val longitude: Double?,
    val units: String?,
    val message: String?,
    val receivedAt: Date?,
    /** Raw received_at value as sent by the server. */
    val receivedAtRaw: String,
    val status: String,
    val viewedAt: String?,
) {
    /**
     * Because from() defaults a missing status to "active", a call with no status counts as
     * active.
     */
    val isActive: Boolean get() = status == "active"

    /**
     * Both coordinates must be present; one alone is not enough to place the call.
     */
    val hasCoordinates: Boolean get() = latitude != null && longitude != null

    /** Trimmed, non-empty unit chips. */
    val unitChips: List<String>
        get() = (units ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        /** Returns null only when call_id is missing. */
        fun from(json: JsonValue): Call? {
            // A missing call_id makes the whole call unparseable, so list parsers using mapNotNull
            // drop it.
            val id = json["call_id"].int ?: return null
            val receivedRaw = json["received_at"].string ?: ""
            return Call(
                id = id,
                agency = json["agency"].string?.takeIf { it.isNotBlank() },
                incidentType = json["incident_type"].string ?: "Incident",
                address = json["address"].string ?: "",
                crossStreets = json["cross_streets"].string,
                latitude = json["lat"].double,
                longitude = json["lng"].double,
                units = json["units"].string,
                message = json["message"].string,
                receivedAt = P4Date.parse(receivedRaw),
                receivedAtRaw = receivedRaw,
                status = json["status"].string ?: "active",
                viewedAt = json["viewed_at"].string,
            )
        }
    }
}
