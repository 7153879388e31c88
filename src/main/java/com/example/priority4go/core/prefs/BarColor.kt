/*
 * Bar color choices, each with a stored key and a display label.
 */
package com.example.priority4go.core.prefs

enum class BarColor(val key: String, val label: String) {
    SLATE("slate", "Slate"), RED("red", "Red"), LIGHT("light", "Light");
    companion object {
        /**
         * Null or unmatched keys fall back to SLATE.
         */
        fun fromKey(raw: String?) = entries.find { it.key == raw?.trim()?.lowercase() } ?: SLATE
    }
}
