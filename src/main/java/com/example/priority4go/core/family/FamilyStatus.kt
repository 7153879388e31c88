package com.example.priority4go.core.family

import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Date
import java.util.Date

/**
 * The followed firefighter's status for the family viewer: the last response, the station's
 * response window in minutes, and the recent responses, newest first.
 */
data class FamilyStatus(
    val lastResponse: Date?,
    val windowMinutes: Int,
    val history: List<Date>,
) {
    /** Responding while [now] (epoch millis) is inside the last response's window. */
    fun isResponding(now: Long): Boolean =
        lastResponse != null && now < lastResponse.time + windowMinutes * 60_000L

    companion object {
        fun from(json: JsonValue): FamilyStatus = FamilyStatus(
            lastResponse = P4Date.parse(json["last_response"].string),
            windowMinutes = json["window_minutes"].int ?: 0,
            history = json["history"].array.mapNotNull { P4Date.parse(it.string) }.sortedDescending(),
        )
    }
}
