/*
 * Models one crew member's availability parsed from JSON; from rejects objects without ff_no and
 * fills a missing name with "FF# " plus the number.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

data class CrewAvailabilityEntry(
    val ffNo: String,
    val name: String,
    val station: String?,
    val status: String,
    val label: String?,
) {
    /**
     * A missing status defaults to "available" in from, so such entries count as available;
     * matching ignores case, so "AVAILABLE" also counts.
     */
    val isAvailable: Boolean
        get() = status.equals("available", ignoreCase = true)

    companion object {
        fun from(json: JsonValue): CrewAvailabilityEntry? {
            val ffNo = json["ff_no"].getString() ?: return null
            return CrewAvailabilityEntry(
                ffNo = ffNo,
                name = json["name"].getString() ?: "FF# $ffNo",
                station = json["station"].getString(),
                status = json["status"].getString() ?: "available",
                label = json["label"].getString(),
            )
        }
    }
}
