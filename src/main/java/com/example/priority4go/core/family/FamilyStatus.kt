package com.example.priority4go.core.family

import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Date
import java.util.Date

/**
 * The followed firefighter's status for the family viewer: the last response, until when it
 * counts as responding (the station's response window), and the recent responses, newest first.
 */
data class FamilyStatus(
    val lastResponse: Date?,
    val respondingUntil: Date?,
    val history: List<Date>,
) {
    /** Responding while [now] (epoch millis) is inside the last response's window. */
    fun isResponding(now: Long): Boolean = (respondingUntil?.time ?: 0L) > now

    companion object {
        fun from(json: JsonValue): FamilyStatus = FamilyStatus(
            lastResponse = P4Date.parse(json["last_response"].string),
            respondingUntil = P4Date.parse(json["responding_until"].string),
            history = json["history"].array.mapNotNull { P4Date.parse(it.string) }.sortedDescending(),
        )
    }
}
