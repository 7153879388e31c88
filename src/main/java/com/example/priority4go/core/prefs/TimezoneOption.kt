package com.example.priority4go.core.prefs

/** A time zone id with its display label; the empty id is "no selection". */
data class TimezoneOption(val id: String, val label: String)
