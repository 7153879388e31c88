package com.example.priority4go.core.model

/** Date range preset, given as a number of days back. */
enum class ExportRange(val days: Int, val label: String) {
    WEEK(7, "Last 7 days"),
    MONTH(30, "Last 30 days"),
    QUARTER(90, "Last 90 days"),
    /**
     * Always 365 days back, even across a leap year.
     */
    YEAR(365, "Last 12 months"),
}
