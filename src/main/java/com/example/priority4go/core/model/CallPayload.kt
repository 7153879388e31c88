/*
 * Builds the screen-level aggregate from a call response by parsing the single call, active calls,
 * responders and response types, and drops entries whose parsers return null. It gives agency and
 * the counters fallbacks, and both carouselCalls and isEmpty treat the active list as primary.
 */
package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue

/**
 * Aggregate call response, with fallbacks applied so screens don't repeat them.
 */
data class CallPayload(
    val call: Call?,
    val activeCalls: List<Call>,
    val responses: List<ResponderEntry>,
    val responseTypes: List<ResponseType>,
    val myResponseTypeId: Int?,
    val meFFNo: String?,
    val agency: String?,
    val updateTimeMinutes: Int,
    val unviewedCount: Int,
    val chatUnread: Int,
    val chatEnabled: Boolean,
) {
    /** The calls to show in the carousel: the active list, else the single call. */
    val carouselCalls: List<Call>
        get() = activeCalls.ifEmpty { listOfNotNull(call) }

    /**
     * True exactly when carouselCalls is empty, since that list uses the single call only when the
     * active list is empty.
     */
    val isEmpty: Boolean get() = activeCalls.isEmpty() && call == null

    companion object {
        fun from(json: JsonValue): CallPayload {
            val call = Call.from(json["call"])
            // Active entries without a call_id are dropped, so this list can be shorter than the
            // JSON array.
            val active = json["active_calls"].array.mapNotNull { Call.from(it) }
            val responses = json["responses"].array.mapNotNull { ResponderEntry.from(it) }
            val types = json["response_types"].array.mapNotNull { ResponseType.from(it) }

            val myResponseId = json["my_response"]["response_type_id"].int
            val meFFNo = json["me_ff_no"].string

            // Fall back to the call's agency, then to the first active call that has one.
            var agency = json["agency"].string?.takeIf { it.isNotBlank() }
            if (agency == null) {
                // Call.from already turns blank agencies into null, so the chain skips them. For
                // example, with no top-level agency, a call without one and active agencies [none,
                // "County"], the result is "County".
                agency = Call.from(json["call"])?.agency
                    ?: json["active_calls"].array
                        .firstNotNullOfOrNull { Call.from(it)?.agency }
            }

            // Missing counters become 0 so screens can show them directly.
            return CallPayload(
                call = call,
                activeCalls = active,
                responses = responses,
                responseTypes = types,
                myResponseTypeId = myResponseId,
                meFFNo = meFFNo,
                agency = agency,
                updateTimeMinutes = json["update_time_minutes"].int ?: 0,
                unviewedCount = json["unviewed_count"].int ?: 0,
                chatUnread = json["chat_unread"].int ?: 0,
                chatEnabled = json["chat_enabled"].bool,
            )
        }
    }
}
