/*
 * Builds one responder record from a JSON object, keeping both the parsed response time and its
 * raw text. The parser rejects entries without ff_no and supplies defaults for other absent
 * fields.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Date
import java.util.Date

data class ResponderEntry(
    val ffNo: String,
    val name: String?,
    val responseTypeId: Int,
    val label: String,
    val colorName: String,
    val respondedAt: Date?,
    val respondedAtRaw: String,
    val etaSeconds: Int?,
    val isToStation: Boolean,
) {
    companion object {
        fun from(json: JsonValue): ResponderEntry? {
            // An entry without ff_no yields null instead of a record.
            val ffNo = json["ff_no"].string ?: return null
            // An absent responded_at becomes an empty string, which is stored as the raw value and
            // still passed to P4Date.parse.
            val rawResponded = json["responded_at"].string ?: ""
            // The label prefers response_label over label.
            return ResponderEntry(
                ffNo = ffNo,
                name = json["name"].string,
                responseTypeId = json["response_type_id"].int ?: 0,
                label = json["response_label"].string
                    ?: json["label"].string
                    ?: "",
                colorName = json["color"].string ?: "info",
                respondedAt = P4Date.parse(rawResponded),
                respondedAtRaw = rawResponded,
                etaSeconds = json["eta_seconds"].int,
                isToStation = json["is_to_station"].bool,
            )
        }
    }
}
