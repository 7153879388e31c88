package com.example.priority4go.core.model

import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Date
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One crew schedule (availability) rule.
 *  • status "available" or "unavailable"
 *  • rule "weekly" -> a repeating weekly span encoded in weekday_mask
 *                     (bit 0 = Sunday … bit 6 = Saturday); using startTime/endTime
 *  • other rules   -> a one-off absolute startDate..endDate
 */
data class AvailabilityBlock(
    val id: Int,
    val status: String,
    val ruleType: String,            // "weekly" | "range"
    val weekdayMask: Int,            // 7-bit Sun=bit0 … Sat=bit6 (weekly only)
    val startTime: String?,          // "HH:MM" (weekly)
    val endTime: String?,            // "HH:MM" (weekly)
    val startDate: Date?,            // absolute window start (range)
    val endDate: Date?,              // absolute window end (range)
    val label: String?,
) {
    val isAvailable: Boolean get() = status.equals("available", ignoreCase = true)
    val isWeekly: Boolean get() = ruleType.equals("weekly", ignoreCase = true)

    /** Human summary, e.g. "Weekly · Sun Tue · 18:00–00:00" or "Jun 3, 5:00 PM → Jun 4, 5:00 AM". */
    val summary: String
        get() = if (isWeekly) {
            // Bit i selects DAY_NAMES[i]; mask 5 (0b101) gives "Sun Tue".
            val days = DAY_NAMES.filterIndexed { i, _ -> (weekdayMask shr i) and 1 == 1 }.joinToString(" ")
            // take(5) drops seconds, so "18:00:00" shows as "18:00".
            val start = startTime.orEmpty().take(5)
            val end = endTime.orEmpty().take(5)
            val range = if (start.isNotEmpty() || end.isNotEmpty()) {
                "$start–$end"
            } else ""
            // Empty parts are filtered so no stray separators remain; mask 0 with no times yields
            // just "Weekly".
            listOf("Weekly", days, range).filter { it.isNotEmpty() }.joinToString(" · ")
        } else {
            // Formats in P4Date.timeZone rather than the device zone, so range times read the same
            // on every device.
            val fmt = SimpleDateFormat("MMM d, h:mm a", Locale.US).apply { timeZone = P4Date.timeZone }
            "${startDate?.let(fmt::format) ?: "?"} → ${endDate?.let(fmt::format) ?: "?"}"
        }

    companion object {
        val DAY_NAMES = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

        fun from(json: JsonValue): AvailabilityBlock? {
            // A block without an id is skipped; other missing fields default to an available
            // weekly rule with no days.
            val id = json["id"].int ?: return null
            return AvailabilityBlock(
                id = id,
                status = json["status"].string ?: "available",
                ruleType = json["rule_type"].string ?: "weekly",
                weekdayMask = json["weekday_mask"].int ?: 0,
                startTime = json["start_time"].string,
                endTime = json["end_time"].string,
                startDate = P4Date.parse(json["start_dt"].string),
                endDate = P4Date.parse(json["end_dt"].string),
                label = json["label"].string,
            )
        }
    }
}
