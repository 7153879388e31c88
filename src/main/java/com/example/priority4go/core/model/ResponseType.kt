package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

data class ResponseType(
    val id: Int,
    val label: String,
    val colorName: String,
    val icon: String,
    /** 0 = none, 1 = ETA to station, 2 = ETA to scene. */
    val gpsMode: Int,
    val isProtected: Boolean,
) {
    /**
     * At most one of isToStation and isToScene is true. A gpsMode other than 0, 1 or 2 still
     * counts as needing location but as neither of these.
     */
    val isToStation: Boolean get() = gpsMode == 1

    val isToScene: Boolean get() = gpsMode == 2

    /** True iff this button uses GPS tracking. */
    val needsLocation: Boolean get() = gpsMode != 0

    companion object {
        fun from(json: JsonValue): ResponseType? {
            // A type without a numeric response_type_id is dropped.
            val id = json["response_type_id"].int ?: return null
            // is_to_station carries the mode as a number (0/1/2); fall back to reading it as a bool.
            val gpsMode = json["is_to_station"].int
                ?: if (json["is_to_station"].bool) 1 else 0
            return ResponseType(
                id = id,
                label = json["label"].string ?: "",
                colorName = json["color"].string ?: "info",
                icon = json["icon"].string ?: "",
                gpsMode = gpsMode,
                isProtected = json["is_protected"].bool,
            )
        }
    }
}
