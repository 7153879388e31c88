package com.example.priority4go.core.network

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The server's time zone, and parsing of the `yyyy-MM-dd HH:mm:ss` strings it sends in it. */
object P4Date {
    @Volatile
    var timeZone: TimeZone = TimeZone.getDefault()
        private set

    /** A null or unknown id falls back to the device's zone. */
    fun setTimeZoneId(id: String?) {
        timeZone = id?.let { TimeZone.getTimeZone(it) }?.takeIf { it.id == id } ?: TimeZone.getDefault()
    }

    /** Null for a blank or unreadable string. */
    fun parse(raw: String?): Date? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        for (pattern in PATTERNS) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = this@P4Date.timeZone; isLenient = false }
            try {
                return format.parse(text) ?: continue
            } catch (_: ParseException) {
            }
        }
        return null
    }

    private val PATTERNS = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
}
