/*
 * Holds one station's settings read from a JSON object, and turns the chat flag back into the YES
 * or NO text the server uses.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

data class StationLocation(
    val station: String,
    val address: String,
    val responseWindowMinutes: Int,
    val chatEnabled: Boolean,
) {
    val chatEnabledServerValue: String
        get() = if (chatEnabled) YES else NO

    companion object {
        const val YES = "YES"
        const val NO = "NO"

        fun from(json: JsonValue): StationLocation? {
            // A missing or blank station name rejects the whole entry with null.
            val station = json["station"].string?.takeIf { it.isNotBlank() } ?: return null
            // The response window takes update_time, then update_time_minutes, else 0. Chat stays
            // enabled unless the value equals NO in any case, so a missing field means enabled.
            return StationLocation(
                station = station,
                address = json["address"].string.orEmpty(),
                responseWindowMinutes = json["update_time"].int ?: json["update_time_minutes"].int ?: 0,
                chatEnabled = !json["chat_enabled"].string.equals(NO, ignoreCase = true),
            )
        }
    }
}
