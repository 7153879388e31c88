package com.example.priority4go.ui.components

import com.example.priority4go.core.network.P4Date
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** ETA / relative-time / distance formatters. */
object P4Format {

    /** A call's absolute timestamp, "MMM d, yyyy h:mm a", in the server time zone. */
    fun callTimestamp(date: Date?): String {
        if (date == null) return ""
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps month names and AM/PM in English.
        val f = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)
        f.timeZone = P4Date.timeZone
        return f.format(date)
    }

    /** "12 min" from an ETA in seconds, rounded up to whole minutes. */
    fun eta(seconds: Int): String = "${ceil(seconds / 60.0).toInt()} min"

    /** "min ago" / "hr ago" / "day(s) ago" relative to [now] (defaults to the real clock). */
    fun relative(date: Date?, now: Long = System.currentTimeMillis()): String {
        if (date == null) return ""
        // Integer division truncates, and a future date gives a negative value, which shows as
        // "just now". For example, 125 s gives "2 min ago".
        val s = (now - date.time) / 1000
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} hr ago"
            else -> {
                val days = s / 86400
                "$days day${if (days == 1L) "" else "s"} ago"
            }
        }
    }

    /**
     * Human straight-line distance: [imperial] gives feet/miles, otherwise meters/kilometers.
     */
    fun distance(meters: Double, imperial: Boolean): String = if (imperial) {
        val feet = meters * 3.28084
        // Feet are rounded to the nearest 5: 100 m is 328.08 ft, which becomes 330 ft. From 1000
        // ft upward the value switches to miles.
        if (feet < 1000) "${((feet / 5.0).roundToLong()) * 5} ft"
        else "%.2f mi".format(Locale.getDefault(), feet / 5280.0)
    } else if (meters < 1000) {
        "${meters.roundToInt()} m"
    } else {
        "%.2f km".format(Locale.getDefault(), meters / 1000.0)
    }
}
