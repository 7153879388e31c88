/*
 * Builds push info from a server JSON reply, or returns null when it is unusable.
 */
package com.example.priority4go.core.family

import com.example.priority4go.core.network.JsonValue

/** Parsed push-info result. */
data class FamilyPushInfo(
    val agency: String,
    val ffNo: String,
) {
    /** OneSignal external_id = "<agency>:FAM:<ff_no>". */
    val externalId: String get() = "$agency:FAM:$ffNo"

    companion object {
        fun from(json: JsonValue): FamilyPushInfo? {
            if (!json.get("ok").bool) return null
            val agency = json.get("agency").string?.trim().orEmpty()
            val ffNo = json.get("ff_no").string?.trim().orEmpty()
            // Trimmed values must be non-empty, so a missing or all-space field gives null.
            if (agency.isEmpty() || ffNo.isEmpty()) return null
            return FamilyPushInfo(agency, ffNo)
        }
    }
}
