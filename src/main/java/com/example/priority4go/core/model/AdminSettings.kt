/*
 * Builds admin settings from JSON, with the role looked up tolerantly and only parsable stations
 * kept.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

/** Admin settings payload: the station list + the account's role. */
data class AdminSettings(
    val role: AccountRole,
    val stations: List<StationLocation>,
) {
    companion object {
        /**
         * A missing or unknown role becomes USER, and stations for which StationLocation.from
         * returns null are dropped.
         */
        fun from(json: JsonValue): AdminSettings = AdminSettings(
            role = AccountRole.from(json["role"].string),
            stations = json["stations"].array.mapNotNull(StationLocation::from),
        )
    }
}
